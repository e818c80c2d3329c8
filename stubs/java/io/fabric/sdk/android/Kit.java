// Stand-in for Fabric, written for this project: kits are kept, nothing is reported.
package io.fabric.sdk.android;

/**
 * A Fabric component.
 */
public abstract class Kit {
}

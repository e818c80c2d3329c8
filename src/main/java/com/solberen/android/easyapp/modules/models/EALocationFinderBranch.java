package com.solberen.android.easyapp.modules.models;

import android.os.Parcel;

import com.solberen.android.easyapp.base.models.EAObject;
import com.solberen.android.easyapp.base.models.EATrait;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * A level of the location finder tree that holds other objects: its children are built from the
 * trait's nested traits, each through the (EATrait, String widgetID) constructor of the child
 * class that the subclass names.
 */
public abstract class EALocationFinderBranch extends EAObject {

    public EALocationFinderBranch() {
        super();
    }

    /**
     * Parcel constructor; EAObject restores the fields and the children, each with its own class.
     */
    protected EALocationFinderBranch(Parcel in) {
        super(in);
    }

    public EALocationFinderBranch(EATrait trait, String widgetID, Class<? extends EAObject> childClass) {
        super(trait, widgetID);
        ArrayList<EAObject> children = new ArrayList<EAObject>();
        try {
            // getConstructor finds only public constructors, so a child class lacking a public
            // (EATrait, String) one fails here, even when there are no nested traits.
            Constructor<? extends EAObject> ctor = childClass.getConstructor(EATrait.class, String.class);
            for (EATrait childTrait : trait.getTraits()) {
                children.add(ctor.newInstance(childTrait, widgetID));
            }
        } catch (ReflectiveOperationException e) {
            // This also catches an exception thrown inside a child's constructor (wrapped as
            // InvocationTargetException), and the whole branch fails.
            throw new IllegalStateException(childClass.getName() + " cannot be built from a trait", e);
        }
        // Set only after every child is built, so a failure never leaves a partial list.
        setChildren(children);
    }
}

package com.google.firebase.components;

import com.google.firebase.FirebaseApp;
import com.google.firebase.inject.Provider;
import com.google.firebase.installations.FirebaseInstallations;

public final class k_2 implements Provider {

    public final int a;
    public final Object b;

    public k_2(int i3, Object obj) {
        this.a = i3;
        this.b = obj;
    }

    @Override // com.google.firebase.inject.Provider
    public final Object get() {
        // The tag a picks the factory: 0 passes b as a ComponentRegistrar, any other value as a
        // FirebaseApp, so a mismatched b fails here with ClassCastException.
        int i3 = this.a;
        Object obj = this.b;
        switch (i3) {
            case 0:
                return ComponentRuntime.b((ComponentRegistrar) obj);
            default:
                return FirebaseInstallations.a((FirebaseApp) obj);
        }
    }
}

package com.bridato.syncdrive.android.model.application;

/**
 * An Application that owns the object graph and fills the injected fields of the objects it is
 * handed (activities, receivers, services).
 */
public interface InjectedApplication {

    void inject(Object object);
}

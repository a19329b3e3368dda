/*
 * Dagger binding that builds the ActivityRuntimeState singleton: attach resolves the Log binding
 * through the linker, getDependencies reports it as a construction dependency, and get passes its
 * value to the constructor.
 */
package com.bridato.syncdrive.android.ui.gui.activities;

import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ActivityRuntimeState$$InjectAdapter
    extends Binding<ActivityRuntimeState>
{
    private Binding<Log> log;

    public ActivityRuntimeState$$InjectAdapter()
    {
        // Passing true as the singleton flag matches the class's @Singleton scope, so the graph
        // keeps one shared instance.
        super("com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState",
                "members/com.bridato.syncdrive.android.ui.gui.activities.ActivityRuntimeState", true,
                ActivityRuntimeState.class);
    }

    @Override
    public void attach(Linker linker)
    {
        log = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", ActivityRuntimeState.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        getBindings.add(log);
    }

    @Override
    public ActivityRuntimeState get()
    {
        // Needs attach to have run first; log is null before then.
        ActivityRuntimeState result = new ActivityRuntimeState(log.get());
        return result;
    }
}

/*
 * Dagger binding for XmlApprecomendationParser. attach() resolves the Log binding through the
 * linker. get() builds the parser with its no-argument constructor and then runs injectMembers()
 * to set its Log field.
 */
package com.bridato.syncdrive.android.ui.p2p.xml;

import com.minonia.util.Log;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Binding that creates XmlApprecomendationParser instances and injects
 * their Log field.
 */
public final class XmlApprecomendationParser$$InjectAdapter extends Binding<XmlApprecomendationParser>
{
    private Binding<Log> mLog;

    public XmlApprecomendationParser$$InjectAdapter()
    {
        // The first key is used to provide instances and the second to inject members; the class
        // is passed as the requiring type.
        super("com.bridato.syncdrive.android.ui.p2p.xml.XmlApprecomendationParser", "members/com.bridato.syncdrive.android.ui.p2p.xml.XmlApprecomendationParser", false, XmlApprecomendationParser.class);
    }

    @Override
    public void attach(Linker linker)
    {
        // This must run before get() or injectMembers(), because until then mLog is null.
        mLog = (Binding<Log>) linker.requestBinding("com.minonia.util.Log", XmlApprecomendationParser.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Log is reported only as a members-injection dependency, since the parser's constructor
        // takes no arguments.
        injectMembersBindings.add(mLog);
    }

    @Override
    public XmlApprecomendationParser get()
    {
        XmlApprecomendationParser result = new XmlApprecomendationParser();

        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(XmlApprecomendationParser object)
    {
        object.mLog = mLog.get();
    }
}

package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import javax.inject.Provider;

/**
 * Hand-wired dependency graph for the transport runtime, built from one Context.
 */
final class d_2 extends k_2 {
    private Provider b;
    private Provider c;
    private Provider j;
    private Provider a;
    private Provider g;
    private Provider d;
    private Provider f;
    private Provider h;
    private Provider e;
    private Provider k;
    private Provider l;
    private Provider i;
    private Provider m;

    /**
     * The Context must be set through b before a; a null Context is rejected in b, and an unset
     * one makes a throw.
     */
    private static final class b_2 implements k_2.a_2 {
        private Context a;

        b_2() {
        }

        public b_2 b(Context context) {
            this.a = Preconditions.checkNotNull(context);
            return this;
        }

        public k_2 a() {
            Preconditions.checkBuilderRequirement(this.a, Context.class);
            return new d_2(this.a);
        }
    }

    public static k_2.a_2 D() {
        return new b_2();
    }

    private d_2(Context contextParam) {
        E(contextParam);
    }

    /**
     * Assignment order matters because each factory reads fields set above it; moving a line would
     * hand null providers to later factories.
     */
    private void E(Context contextParam) {
        // DoubleCheck wrappers give one lazily created instance per graph; unwrapped factories
        // build a new object on each get().
        this.a = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
        this.b = InstanceFactory.create(contextParam);
        this.c = CreationContextFactory_Factory.create(this.b, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
        this.d = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(this.b, this.c));
        this.e = SchemaManager_Factory.create(this.b, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());
        this.f = DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(this.b));
        // The single event store in g is passed to the scheduler, uploader and work initializer in
        // several roles, so they all share one store.
        this.g = DoubleCheck.provider(SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), this.e, this.f));
        this.h = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
        this.i = SchedulingModule_WorkSchedulerFactory.create(this.b, this.g, this.h, TimeModule_UptimeClockFactory.create());
        this.j = DefaultScheduler_Factory.create(this.a, this.d, this.i, this.g, this.g);
        this.k = Uploader_Factory.create(this.b, this.d, this.g, this.i, this.a, this.g, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), this.g);
        this.l = WorkInitializer_Factory.create(this.a, this.g, this.i, this.g);
        // One runtime per graph, created on the first call to C.
        this.m = DoubleCheck.provider(TransportRuntime_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), this.j, this.k, this.l));
    }

    @Override
    TransportRuntime C() {
        return (TransportRuntime) this.m.get();
    }

    @Override
    EventStore p() {
        return (EventStore) this.g.get();
    }
}

/*
 * Builds the transport runtime's object graph by hand from one Context. The constructor only wires
 * providers, and objects are created when getTransportRuntime or getEventStore first asks for
 * them. DoubleCheck-wrapped providers make their object once and then return it, so the executor,
 * backend registry, package name, event store and runtime are single per graph. Unwrapped
 * providers build a new object on each get.
 */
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
final class RuntimeGraph extends RuntimeComponent {
    /**
     * Providers are held as raw types, which is why the two getters cast their results.
     */
    private Provider applicationContextProvider;
    private Provider creationContextFactoryProvider;
    private Provider defaultSchedulerProvider;
    private Provider executorProvider;
    private Provider eventStoreProvider;
    private Provider metadataBackendRegistryProvider;
    private Provider packageNameProvider;
    private Provider schedulerConfigProvider;
    private Provider schemaManagerProvider;
    private Provider uploaderProvider;
    private Provider workInitializerProvider;
    private Provider workSchedulerProvider;
    private Provider transportRuntimeProvider;

    /**
     * The Context must be set through setApplicationContext before build; a null Context is
     * rejected in setApplicationContext, and an unset one makes build throw.
     */
    private static final class Builder implements RuntimeComponent.Builder {
        private Context applicationContext;

        Builder() {
        }

        public Builder setApplicationContext(Context context) {
            // The field is assigned only after checkNotNull returns, so a rejected null leaves any
            // previously set context in place.
            this.applicationContext = Preconditions.checkNotNull(context);
            return this;
        }

        public RuntimeComponent build() {
            Preconditions.checkBuilderRequirement(this.applicationContext, Context.class);
            return new RuntimeGraph(this.applicationContext);
        }
    }

    /**
     * Each call returns a fresh Builder, so every build yields a separate graph with its own
     * single instances.
     */
    public static RuntimeComponent.Builder builder() {
        return new Builder();
    }

    private RuntimeGraph(Context applicationContext) {
        initialize(applicationContext);
    }

    /**
     * Assignment order matters because each factory reads fields set above it; moving a line would
     * hand null providers to later factories.
     */
    private void initialize(Context applicationContext) {
        // DoubleCheck wrappers give one lazily created instance per graph; unwrapped factories
        // build a new object on each get().
        this.executorProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
        // The root of the graph: the same Context is returned on every get to all the factories
        // below that need it.
        this.applicationContextProvider = InstanceFactory.create(applicationContext);
        // Unscoped, but its only consumer is the scoped backend registry, so in practice one
        // creation context factory is built per graph.
        this.creationContextFactoryProvider = CreationContextFactory_Factory.create(this.applicationContextProvider, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
        this.metadataBackendRegistryProvider = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(this.applicationContextProvider, this.creationContextFactoryProvider));
        // Unscoped, but read only by the scoped event store, so one schema manager is built when
        // the store is first made.
        this.schemaManagerProvider = SchemaManager_Factory.create(this.applicationContextProvider, EventStoreModule_DbNameFactory.create(), EventStoreModule_SchemaVersionFactory.create());
        this.packageNameProvider = DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(this.applicationContextProvider));
        // The single event store in eventStoreProvider is passed to the scheduler, uploader and
        // work initializer in several roles, so they all share one store.
        this.eventStoreProvider = DoubleCheck.provider(SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), this.schemaManagerProvider, this.packageNameProvider));
        this.schedulerConfigProvider = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
        // Unscoped, so the default scheduler, the uploader and the work initializer each receive
        // their own work scheduler, all backed by the one shared event store.
        this.workSchedulerProvider = SchedulingModule_WorkSchedulerFactory.create(this.applicationContextProvider, this.eventStoreProvider, this.schedulerConfigProvider, TimeModule_UptimeClockFactory.create());
        this.defaultSchedulerProvider = DefaultScheduler_Factory.create(this.executorProvider, this.metadataBackendRegistryProvider, this.workSchedulerProvider, this.eventStoreProvider, this.eventStoreProvider);
        this.uploaderProvider = Uploader_Factory.create(this.applicationContextProvider, this.metadataBackendRegistryProvider, this.eventStoreProvider, this.workSchedulerProvider, this.executorProvider, this.eventStoreProvider, TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), this.eventStoreProvider);
        this.workInitializerProvider = WorkInitializer_Factory.create(this.executorProvider, this.eventStoreProvider, this.workSchedulerProvider, this.eventStoreProvider);
        // One runtime per graph, created on the first call to getTransportRuntime.
        this.transportRuntimeProvider = DoubleCheck.provider(TransportRuntime_Factory.create(TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(), this.defaultSchedulerProvider, this.uploaderProvider, this.workInitializerProvider));
    }

    @Override
    TransportRuntime getTransportRuntime() {
        // The first call builds the runtime and, through it, the default scheduler, uploader, work
        // initializer and event store; later calls return the same runtime.
        return (TransportRuntime) this.transportRuntimeProvider.get();
    }

    @Override
    EventStore getEventStore() {
        // Returns the same store the runtime uses, whether called before or after
        // getTransportRuntime. close calls this too, so closing an unused graph creates the store
        // just to close it.
        return (EventStore) this.eventStoreProvider.get();
    }
}

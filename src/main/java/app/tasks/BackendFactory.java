/*
 * Builds a new Sample on each get() call by taking one value from each of nine providers and
 * passing them to its constructor in a fixed order. Seven providers come in through the
 * constructor. The two Policy providers are always set to the holder instances of PolicyFactory
 * and RetryPolicyFactory, so callers cannot supply their own.
 */
package app.tasks;

import android.content.Context;

import backend.BackendStore;
import inject.Factory;
import policy.Policy;
import policy.PolicyFactory;
import policy.RetryPolicyFactory;
import app.backup2.Provider;
import scheduling.ListenerProvider;
import store.EventQueue;
import store.EventStore;
import sync.Client;

import java.util.concurrent.Executor;

/**
 * Creates {@link Sample} instances from injected providers.
 */

public final class BackendFactory implements Factory {

    public final Provider<Context> contextProvider;
    public final Provider<BackendStore> storeProvider;
    public final Provider<EventStore> configProvider;
    public final Provider<ResultListener> listenerProvider;
    public final Provider<Executor> executorProvider;
    public final Provider<Client> clientProvider;
    public final Provider<Policy> policyProvider;
    public final Provider<Policy> retryPolicyProvider;
    public final Provider<EventQueue> queueProvider;

    public BackendFactory(
            Provider<Context> contextProvider,
            Provider<BackendStore> storeProvider,
            Provider<EventStore> configProvider,
            ListenerProvider listenerProvider,
            Provider<Executor> executorProvider,
            Provider<Client> clientProvider,
            Provider<EventQueue> queueProvider
    ) {
        this.contextProvider = contextProvider;
        this.storeProvider = storeProvider;
        this.configProvider = configProvider;
        // ListenerProvider is stored where a Provider<ResultListener> is expected, so it must be
        // such a provider for this to compile.
        this.listenerProvider = listenerProvider;
        this.executorProvider = executorProvider;
        this.clientProvider = clientProvider;
        // The plain policy slot takes the PolicyFactory holder and the retry slot takes the
        // RetryPolicyFactory holder. Both yield Policy, so the two fields must not be swapped.
        this.policyProvider = PolicyFactory.Holder.INSTANCE;
        this.retryPolicyProvider = RetryPolicyFactory.Holder.INSTANCE;
        this.queueProvider = queueProvider;
    }

    @Override
    public final Object get() {
        // Nothing is cached, so each call asks every provider again. The argument order must match
        // Sample's constructor, and because both Policy values share a type, swapping them would
        // still compile.
        return new Sample(
                contextProvider.get(),
                storeProvider.get(),
                configProvider.get(),
                listenerProvider.get(),
                executorProvider.get(),
                clientProvider.get(),
                policyProvider.get(),
                retryPolicyProvider.get(),
                queueProvider.get());
    }
}

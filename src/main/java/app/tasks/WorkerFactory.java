/*
 * Builds a new Worker on each get() call from four providers: executor, event store, result
 * listener and client. Every call asks each provider again, and the values are passed in that
 * order.
 */
package app.tasks;

import inject.Factory;
import app.backup2.Provider;
import scheduling.ListenerProvider;
import store.EventStore;
import sync.Client;

import java.util.concurrent.Executor;

/**
 * Creates {@link Worker} instances from injected providers.
 */

public final class WorkerFactory implements Factory {

  public final Provider<Executor> executorProvider;
  public final Provider<EventStore> storeProvider;
  public final Provider<ResultListener> listenerProvider;
  public final Provider<Client> clientProvider;

  public WorkerFactory(
      Provider<Executor> executorProvider,
      Provider<EventStore> storeProvider,
      ListenerProvider listenerProvider,
      Provider<Client> clientProvider) {
    this.executorProvider = executorProvider;
    this.storeProvider = storeProvider;
    // ListenerProvider is stored where a Provider<ResultListener> is expected, so it must be such
    // a provider to compile.
    this.listenerProvider = listenerProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public final Object get() {
    return new Worker(
        executorProvider.get(),
        storeProvider.get(),
        listenerProvider.get(),
        clientProvider.get());
  }
}

/*
 * Hands out HttpDownloader objects for the dependency graph, building a new one on each get() from
 * the queue the stored provider supplies at that moment.
 */
package com.brivatix.mulib;

import com.android.volley.RequestQueue;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HttpDownloader_Factory implements Factory<HttpDownloader> {
  private final Provider<RequestQueue> queueProvider;

  public HttpDownloader_Factory(Provider<RequestQueue> queueProvider) {
    // Rejects a missing provider when assertions are enabled.
    assert queueProvider != null;
    this.queueProvider = queueProvider;
  }

  @Override
  public HttpDownloader get() {
    return new HttpDownloader(queueProvider.get());
  }

  /**
   * Static entry point that wraps the given queue provider in a new factory.
   */
  public static Factory<HttpDownloader> create(Provider<RequestQueue> queueProvider) {
    return new HttpDownloader_Factory(queueProvider);
  }
}

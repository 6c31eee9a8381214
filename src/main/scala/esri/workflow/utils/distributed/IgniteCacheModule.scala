package esri.workflow.utils.distributed

import com.google.inject.AbstractModule
import play.api.Configuration
import play.api.cache.AsyncCacheApi
import play.cache.NamedCacheImpl

import collection.JavaConverters._

/**
  *
  * Sets Ignite (AsyncCacheApi) as the cache interface through dependency injection (Guice).
  * Multiple caches can be created with the specified names passed in.
  * The default cache specified in the config will be the one returned when AsyncCacheApi is injected.
  *
  * @param configuration play config object entire config
  */
class IgniteCacheModule(configuration: Configuration) extends AbstractModule {

  override def configure() = {

    // getString throws when play.cache.defaultCache is absent, so that key is required for the
    // module to load.
    val defaultCacheName: String = configuration.underlying.getString("play.cache.defaultCache")

    // binds the default cache both by its name and as the unnamed AsyncCacheApi
    def bindDefault(): Unit = {
      // One provider instance backs both bindings, and its lazy get means the named and unnamed
      // injections share one cache object.
      val ignite = new IgniteCacheProvider(defaultCacheName)
      bind(classOf[AsyncCacheApi]).annotatedWith(new NamedCacheImpl(defaultCacheName)).toProvider(ignite)
      bind(classOf[AsyncCacheApi]).toProvider(ignite)
    }

    def bindCache(name: String) = {
      val ignite = new IgniteCacheProvider(name)
      bind(classOf[AsyncCacheApi])
        .annotatedWith(new NamedCacheImpl(name))
        .toProvider(ignite)
    }

    // Names here must not repeat the default cache name, which is already bound under that name;
    // Guice rejects a second binding for the same key.
    val bindCaches = configuration.underlying.getStringList("play.cache.bindCaches").asScala

    bindDefault()
    bindCaches.foreach(bindCache)
  }
}

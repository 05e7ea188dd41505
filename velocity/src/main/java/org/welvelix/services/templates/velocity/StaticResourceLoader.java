package org.welvelix.services.templates.velocity;

/**
 * Represent a resource loader with the ability to be initialized with static path resources.
 */
public interface StaticResourceLoader {
   /**
    * Adds a new static resource path.
    * 
    * @param path the specified resource.
    */
   void addPath(String path);
}

package org.welvelix.container.component;

/**
 * A component that the container can extend with plugins.
 */
public interface ComponentPlugable
{

}

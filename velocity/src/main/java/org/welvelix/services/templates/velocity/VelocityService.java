/*
 * Joins Velocity's RuntimeServices and ComponentPlugable into one type, adding no members of its
 * own.
 */
package org.welvelix.services.templates.velocity;

import org.apache.velocity.runtime.RuntimeServices;
import org.welvelix.container.component.ComponentPlugable;

public interface VelocityService extends RuntimeServices, ComponentPlugable
{

}

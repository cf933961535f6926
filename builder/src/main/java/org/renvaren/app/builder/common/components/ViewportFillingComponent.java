package org.renvaren.app.builder.common.components;

/**
 * Interface to indicate a component should fill the space in a viewport.
 */
public interface ViewportFillingComponent
{

}

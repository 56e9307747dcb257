/*
 * Empty abstract base class with no members; it adds no behavior.
 */
package com.dalvivex.newsfeed.list_view_clases.feeditems;

public abstract class BaseItemBuilder {

}

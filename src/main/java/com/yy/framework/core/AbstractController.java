package com.yy.framework.core;

/**
 * The controller type that message registrations carry.
 */
public abstract class AbstractController {
}

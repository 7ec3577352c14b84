/*
 * Abstract base class that declares no fields or methods of its own.
 */
package com.service.common;

public abstract class BaseDataStore {}

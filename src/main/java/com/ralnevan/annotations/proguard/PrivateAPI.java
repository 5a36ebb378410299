package com.ralnevan.annotations.proguard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type that only the SDK's own parts call across packages. ProGuard keeps it and its names.
 */
@Target(ElementType.TYPE)
public @interface PrivateAPI {
}

package com.ralnevan.annotations.proguard;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type that games call. ProGuard keeps it and its names.
 */
@Target(ElementType.TYPE)
public @interface PublicAPI {
}

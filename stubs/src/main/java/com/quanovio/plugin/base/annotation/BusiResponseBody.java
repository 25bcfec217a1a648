/* Stand-in for the maker's plugin library, which is not served: only what the log platform calls. */
package com.quanovio.plugin.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a handler whose returned body is a business response. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface BusiResponseBody {
}

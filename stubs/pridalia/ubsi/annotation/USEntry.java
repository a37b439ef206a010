// Stand-in for the UBSI framework annotation of the same name (no registry serves the framework).
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USEntry {
    String tips() default "";
    USParam[] params() default {};
    int timeout() default 0;
    String result() default "";
}

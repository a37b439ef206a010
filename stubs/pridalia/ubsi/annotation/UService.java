// Stand-in for the UBSI framework annotation of the same name (no registry serves the framework).
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface UService {
    String name();
    String tips() default "";
    String version() default "1.0.0";
    boolean singleton() default false;
    boolean release() default false;
}

// Stand-in for the UBSI framework annotation of the same name (no registry serves the framework).
package pridalia.ubsi.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface USInfo {
}

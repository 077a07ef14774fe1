/* Stands in for Tauri's Android runtime (app.tauri), which no registry here serves: only what the plugin calls. */
package app.tauri.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    String alias();

    String[] strings();
}

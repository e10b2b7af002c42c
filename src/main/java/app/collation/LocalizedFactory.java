/*
 * Picks the most specific locale subclass of a base class. It tries the country-qualified name,
 * then the language-only name, through the base class's loader, and falls back to the base class
 * itself.
 */
package app.collation;

import java.util.Locale;

/**
 * Creates the locale-specific form of a class: for locale de-DE and class X it looks for X_de_DE,
 * then X_de, in the same package, and else makes an X. The class found must extend X and have a
 * public constructor without arguments.
 */
public class LocalizedFactory {

    /**
     * Only the static factory method is used; no instances are made.
     */
    private LocalizedFactory() {
    }

    public static Object createLocalizedInstance(Class baseClass, int lcid) throws ReflectiveOperationException {
        Locale locale = LocaleDefaults.getJavaLocale(lcid);
        String base = baseClass.getName();
        String[] names = {
            base + "_" + locale.getLanguage() + "_" + locale.getCountry(),
            base + "_" + locale.getLanguage()
        };
        ClassLoader loader = baseClass.getClassLoader();
        for (String name : names) {
            Class cls;
            try {
                cls = Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                continue;
            }
            // A class with a matching name that does not extend baseClass is passed over and the
            // next name tried.
            if (baseClass.isAssignableFrom(cls))
                return cls.getDeclaredConstructor().newInstance();
        }
        return baseClass.getDeclaredConstructor().newInstance();
    }
}

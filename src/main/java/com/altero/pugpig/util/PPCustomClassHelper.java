/*
 * Finds classes named by strings and creates instances of them, checking that each is of an
 * expected type. classFromName first tries the name as given, then tries it qualified with a
 * package, and rejects any class not assignable to the expected type. The instance helpers build
 * on classFromName. One uses the no-argument constructor; the other picks a constructor from the
 * runtime classes of the given arguments. Each failure the code catches gives a null result and
 * one developer event through the analytics manager.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;

import java.lang.reflect.InvocationTargetException;

/**
 * Loads and instantiates custom classes by name.
 * Failures are reported as developer events.
 */
public class PPCustomClassHelper {

    public static <TargetClass> Class<TargetClass> classFromName(String name, String packagePrefix, Class<TargetClass> classType) {
        Class<TargetClass> classOfResult = null;
        String information = null;

        // A null or empty name gives null and sends no event.
        if (name != null && !name.isEmpty()) {
            try {
                // The cast is unchecked; the real type check is the isAssignableFrom test below.
                classOfResult = (Class<TargetClass>) Class.forName(name);
            } catch (ClassNotFoundException e) {
                // With no prefix, the fallback is the expected type's package. For example, name
                // "MyView" with type com.x.View is retried as "com.x.MyView".
                if (packagePrefix == null) {
                    Package classPackage = classType.getPackage();
                    if (classPackage != null) {
                        String fancyPackagePrefix = classPackage.getName() + ".";

                        // A name that already contains that package is not retried.
                        if (!name.contains(fancyPackagePrefix)) {
                            try {
                                classOfResult = (Class<TargetClass>) Class.forName(fancyPackagePrefix + name);
                            } catch (ClassNotFoundException e1) {
                                information = StringUtils.machineFormat("PPCustomClassHelper: ClassNotFoundException: %s", e1.getMessage());
                            }
                        }
                    }

                    // Reports the first failure when no retry ran.
                    if (classOfResult == null && information == null) {
                        information = StringUtils.machineFormat("PPCustomClassHelper: ClassNotFoundException in classFromName(%s): %s", name, e.getMessage());
                    }
                } else {
                    try {
                        // The prefix is joined with a dot, so it should be given without a
                        // trailing one.
                        classOfResult = (Class<TargetClass>) Class.forName(packagePrefix + "." + name);
                    } catch (ClassNotFoundException e1) {
                        information = StringUtils.machineFormat("PPCustomClassHelper: ClassNotFoundException: %s", e1.getMessage());
                    }
                }
            }
        }

        // With a null classType, the loaded class is returned without a type check.
        if (classOfResult != null && classType != null) {
            if (classType.isAssignableFrom(classOfResult)) {
                PPLog.Log("PPCustomClassHelper: Loaded: %s", classOfResult.getCanonicalName());
            } else {
                information = StringUtils.machineFormat("PPCustomClassHelper: Unexpected class type: %s isn't a %s", classOfResult.getCanonicalName(), classType.getCanonicalName());
                // A class of the wrong type is discarded, so callers only get classes assignable
                // to classType.
                classOfResult = null;
            }
        }

        if (information != null) {
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(information);
        }

        return classOfResult;
    }

    public static <TargetClass> TargetClass instanceFromName(String name, String packagePrefix, Class<TargetClass> type) {
        TargetClass object = null;
        String information = null;

        try {
            Class<TargetClass> classObject = classFromName(name, packagePrefix, type);
            if (classObject != null) {
                    // Uses the no-argument constructor. A class without one raises
                    // InstantiationException, which gives a null result.
                    object = classObject.newInstance();
            }
        } catch (java.lang.IllegalAccessException iae) {
            information = StringUtils.machineFormat("PPCustomClassHelper: IllegalAccessException in classFromName (%s): %s", name, iae.getMessage());
        } catch (java.lang.InstantiationException ie) {
            information = StringUtils.machineFormat("PPCustomClassHelper: InstantiationException in classFromName (%s): %s", name, ie.getMessage());
        }

        if (information != null) {
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(information);
        }

        return object;
    }

    /**
     * Each parameter must be non-null, because its runtime class is read to find the constructor.
     */
    public static <TargetClass> TargetClass instanceFromNameWithParams(String name, String packagePrefix, Class<TargetClass> type, Object... parameters) {
        String information = null;
        TargetClass object = null;
        Class<TargetClass> classObject = classFromName(name, packagePrefix, type);
        if (classObject != null) {
            try {
                Class<?> parameterClasses[] = new Class<?>[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    // Constructor lookup matches the declared parameter types exactly. An
                    // ArrayList argument for a List parameter, or an Integer for an int parameter,
                    // finds no constructor and ends in NoSuchMethodException.
                    parameterClasses[i] = parameters[i].getClass();
                }

                object = classObject.getDeclaredConstructor(parameterClasses).newInstance(parameters);
            } catch (java.lang.IllegalAccessException iae) {
                information = StringUtils.machineFormat("PPCustomClassHelper: IllegalAccessException in classFromName (%s): %s", name, iae.getMessage());
            } catch (java.lang.InstantiationException ie) {
                information = StringUtils.machineFormat("PPCustomClassHelper: InstantiationException in classFromName (%s): %s", name, ie.getMessage());
            } catch (java.lang.NoSuchMethodException nsme) {
                information = StringUtils.machineFormat("PPCustomClassHelper: NoSuchMethodException in classFromName (%s): %s", name, nsme.getMessage());
            } catch (InvocationTargetException it) {
                // Wraps an exception thrown inside the constructor itself; the message reported is
                // the wrapper's.
                information = StringUtils.machineFormat("PPCustomClassHelper: InvocationTargetException in classFromName (%s): %s", name, it.getMessage());
            }
        }

        if (information != null) {
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(information);
        }

        return object;
    }


    public static <TargetClass> TargetClass instanceFromName(String name, Class<TargetClass> type) {
        // A null prefix makes the lookup fall back to the package of type.
        return instanceFromName(name, null, type);
    }

}

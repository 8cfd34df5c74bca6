/*
 * Resolves one shared CodeTable when the class loads and answers status-code lookups through it.
 * The provider is chosen in this order: a system property named after this class's full name, then
 * the first line of META-INF/services/<that name>, then FixedTable. The static getMessage and
 * codeSet delegate to the chosen instance's findMessage and findCodes. The public
 * newInstance(String, ClassLoader) builds a separate instance without touching the shared one.
 */
package com.melvitix.bpf.status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Set;

public abstract class CodeTable {
  
  /**
   * Read once at class initialisation; when true, provider resolution prints diagnostics to
   * standard output and standard error.
   */
  private static final boolean debug = Boolean.getBoolean("bpf.debug") ;
 
  /**
   * Resolution runs during class initialisation, so a RuntimeException here makes the class fail
   * to initialise and every later use of CodeTable fails too.
   */
  private static final CodeTable table = newInstance() ;
  
  private static CodeTable newInstance()
  {
    String factoryId = CodeTable.class.getName() ;
    String fallbackClassName = FixedTable.class.getName() ;
    
    // Use the system property first
    try {
      // Only a SecurityException from reading the property falls through to the service lookup; a
      // property naming a class that cannot be loaded or built throws instead.
      String className = System.getProperty(factoryId);
      if (className != null) {
        if (debug) {
          System.out.println (
              "Found system property, value=" + className );
        }
        // doFallback is true, so a class the context loader cannot find is tried again with
        // CodeTable's own loader.
        return (CodeTable)newInstance(className, null, true);
      }
    } catch (SecurityException se) {
      if (debug) {
        se.printStackTrace(System.err);
      }
    }
    
    //Use Jar Service Provider
    Object provider = findJarServiceProvider(factoryId);
    if (provider != null) {
      return (CodeTable)provider ;
    }
    
    //Use the default factory
    if (fallbackClassName == null) {
      throw new RuntimeException(
          "Provider for "+factoryId+" cannot be found", null);
    }
    if (debug) {
      System.out.println("Loaded from fallback value: " + fallbackClassName);
    }

    return (CodeTable)newInstance(fallbackClassName, null, true);
  }
  
  public static CodeTable newInstance(String factoryClassName, ClassLoader classloader)
  {
    return (CodeTable)newInstance(factoryClassName, classloader, false);
  }
  
  /**
   * The class needs an accessible no-argument constructor. A missing class becomes a "not found"
   * RuntimeException, and any other failure becomes "could not be instantiated", with the cause
   * attached in both cases.
   */
  private static Object newInstance(String className, ClassLoader classloader, boolean doFallback)
  {
    try {
    
      Class providerClass = getProviderClass(className, classloader, doFallback);
      Object instance = providerClass.newInstance();
      if (debug) {
        System.err.println("Created new instance of " + providerClass +
            " using ClassLoader: " + classloader);
      }
      return instance;
        
    } catch (ClassNotFoundException x) {
      throw new RuntimeException("Provider " + className + " not found", x);
    } catch (Exception x) {
      throw new RuntimeException("Provider " + className + " could not be instantiated: " + x, x);
    }
  }
  
  private static Object findJarServiceProvider(String factoryId) {
    String serviceId = "META-INF/services/" + factoryId;

    // First try the Context ClassLoader
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    InputStream is = null;
    // The context loader is tried first, then CodeTable's own loader; cl ends up as whichever
    // loader found the resource (or was tried last), and that loader is the one used to load the
    // named class.
    if (cl != null) {
      is = cl.getResourceAsStream(serviceId);
      if (is == null) {
        cl = CodeTable.class.getClassLoader();
        is = cl.getResourceAsStream(serviceId);
      }
    }else{
      // No Context ClassLoader, try the current ClassLoader
      cl = CodeTable.class.getClassLoader();
      is = cl.getResourceAsStream(serviceId);
    }

    if (is == null) {
      // No provider found
      return null;
    }

    if (debug) {
      System.err.println(
        "Found jar resource=" + serviceId + " using ClassLoader: " + cl);
    }

    //Read the service provider name in UTF-8 as specified in the jar spec; if UTF-8 is
    //unsupported, fall back to the default encoding.
    BufferedReader rd;
    try {
        rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    } catch (UnsupportedEncodingException e) {
        // UTF-8 unsupported? That's strange, but ya never know...just use the default
        rd = new BufferedReader(new InputStreamReader(is));
    }

    String factoryClassName = null;
    try {
        // Only the first line is read, and it is used without trimming; a missing or empty first
        // line counts as no provider.
        factoryClassName = rd.readLine();
        rd.close();
    } catch (IOException x) {
        // No provider found
        return null;
    }

    if (factoryClassName != null && ! "".equals(factoryClassName)) {
        if (debug) {
            System.err.println("Found in resource, value="
                               + factoryClassName);
        }
        // doFallback is false here, so the named class must be loadable from the loader that found
        // the resource, or a RuntimeException is thrown.
        return newInstance(factoryClassName, cl, false);
    }
    // No provider found
    return null;
  }

  /**
   * A null loader means the thread's context loader; if that is null too, the class counts as not
   * found. On not found, doFallback retries with CodeTable's loader; otherwise the exception
   * propagates.
   */
  private static Class getProviderClass(String className, ClassLoader cl,
                                       boolean doFallback)
    throws ClassNotFoundException
  {
    try {
      if (cl == null) {
        cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
          throw new ClassNotFoundException();
        } else {
          return cl.loadClass(className);
        }
      } else {
        return cl.loadClass(className);
      }
    } catch (ClassNotFoundException ex) {
      if (doFallback) {
        // Use current class loader
        return Class.forName(className, true, CodeTable.class.getClassLoader());
      } else {
        throw ex;
      }
    }
  }
  
  
  /**
   * A null code returns null without consulting the table; an unknown code returns whatever the
   * provider gives, which for FixedTable is null.
   */
  public static String getMessage(String code)
  {
    if(code == null){
      return null ;
    }
    return table.findMessage(code) ;
  }

  public static Set<String> codeSet() {
    return table.findCodes();
  }
  
  protected abstract String findMessage(String code) ;
  
  protected abstract Set<String> findCodes() ;
}

/*
 * Holds the state of one session: a random UUID id, routing fields (serial, proxy, action,
 * endpoint, service, interface and operation names), a stage counter and named attributes kept in
 * insertion order. Its constructor registers it with SessionObserver, which puts it in the expiry
 * cache when the timeout is positive and fires sessionCreated on each configured listener. close
 * removes it from that cache and fires sessionDestroy before clearing the attributes and marking
 * it closed. setTimeout re-registers it so its countdown restarts, and toString renders a one-line
 * summary for logs.
 */
package com.melvitix.bpf.session;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

public class Session implements Serializable {
  
  /**
   * Insertion order decides the order attributes appear in toString; setting an existing name
   * again replaces its value but keeps its first position.
   */
  private final Map<String, Object> attributes = new LinkedHashMap<String, Object>() ;
  /**
   * The id is fixed at construction and is the key under which SessionObserver caches the session,
   * so getSession(id) finds it by this value.
   */
  private final String id = UUID.randomUUID().toString() ;
  
  private String serial ;
  private String proxy ;
  private String action ;
  private String endpoint ;
  
  private QName serviceName ;
  private QName interfaceName ;
  private QName operationName ;
  
  private int stage = 1 ;
  
  /**
   * In milliseconds. A value of zero or less keeps the session out of the expiry cache, so it
   * never expires on its own.
   */
  private long timeout = 60*1000 ;
  private boolean closed = false ;
  
  /**
   * The timeout must be assigned before putSession runs, because putSession reads it to decide
   * whether, and for how long, to cache the session.
   */
  public Session(long timeout) {
    this.timeout = timeout ;
    SessionObserver.putSession(this);
  }
  
  /**
   * removeSession fires the listeners' sessionDestroy before the attributes are cleared, so
   * listeners can still read them.
   */
  public void close() {
    SessionObserver.removeSession(this) ;
    attributes.clear();
    closed = true ;
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
    // Printing starts at index 2 to skip the getStackTrace and close frames, so the first line
    // shown is the caller of close.
    if(Boolean.getBoolean("bpf.session.debug")){
      Thread t = Thread.currentThread() ;
      System.out.println("--------------------------------------------------------------------------------") ;
      System.out.println("Session close") ;
      StackTraceElement[] array = t.getStackTrace() ;
      for(int i=2; i<array.length; i++)
      {
        System.out.print("\t") ;
        System.out.println(array[i]) ;
      }
      System.out.println("--------------------------------------------------------------------------------") ;
    }
  }
  
  public String getId() {
    return id;
  }

  public String getSerial() {
    return serial;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }


  public String getProxy() {
    return proxy;
  }


  public void setProxy(String proxy) {
    this.proxy = proxy;
  }


  

  public String getEndpoint() {
    return endpoint;
  }


  public void setEndpoint(String endpoint) {
    this.endpoint = endpoint;
  }

  public QName getService() {
    return serviceName;
  }

  public void setService(QName serviceName) {
    this.serviceName = serviceName;
  }

  public QName getInterface() {
    return interfaceName;
  }


  public void setInterface(QName interfaceName) {
    this.interfaceName = interfaceName;
  }


  
  public QName getOperation() {
    return operationName;
  }


  public void setOperation(QName operation) {
    this.operationName = operation;
  }


  public void setStage(int stage){
    this.stage = stage ;
  }
  
  public int getStage(){
    return stage ;
  }
  
  
  public long getTimeout() {
    return timeout;
  }


  /**
   * The session is re-queued with the new timeout, so its countdown restarts from now. A timeout
   * of zero or less takes it out of the expiry cache.
   */
  public void setTimeout(long timeout) {
    this.timeout = timeout;
    SessionObserver.updateSession(this);
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  /**
   * Returns null both for an unknown name and for a name set to null.
   */
  public Object getAttribute(String name){
    return attributes.get(name) ;
  }
  
  public void setAttribute(String name, Object value){
    attributes.put(name, value) ;
  }
  
  @Override
  public String toString()
  {
    // Example: with serial "A1" and one attribute "n" set to 5, this yields " ID:'<id>', ST:1,
    // SN:'A1', DT:'<stamp>', 'n':5 ". Optional fields appear only when non-null.
    StringBuilder builder = new StringBuilder() ;
    builder.append(" ID:'").append(id).append("',") ;
    builder.append(" ST:").append(stage).append(",") ;
    if(serial != null){
      builder.append(" SN:'").append(serial).append("',") ;
    }
    if(action != null){
      builder.append(" TX:'").append(action).append("',") ;
    }
    if(proxy != null){
      builder.append(" SP:'").append(proxy).append("',") ;
    }
    if(endpoint != null){
      builder.append(" EP:'").append(endpoint).append("',") ;
    }
    if(operationName != null){
      builder.append(" OP:'").append(operationName).append("',") ;
    }
    if(closed){
      builder.append(" CL: true,") ;
    }
    
    // The stamp is the time of formatting, not of creation. A new formatter is built on each call
    // because SimpleDateFormat must not be shared across threads.
    String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(System.currentTimeMillis()) ;
    builder.append(" DT:").append(getText(stamp)) ;
    
    /* properties */
    for(String name : attributes.keySet()){
      Object value = attributes.get(name) ;
      // A null value fails the instanceof test, so null attributes are left out rather than
      // printed as null.
      if(value instanceof Serializable){
        builder.append(", '").append(name).append("':").append(getText(value)) ;
      }
    }
    builder.append(" ") ;
    return builder.toString() ;
  }
  
  /**
   * Booleans and numbers are written bare, null as the bare word null, and anything else in single
   * quotes; for example 5 gives 5 and "x" gives 'x'.
   */
  private String getText(Object value){
    if(value == null){
      return "null" ;
    }else if(value instanceof Boolean){
      return value.toString() ;
    }else if(value instanceof Number){
      return value.toString() ;
    }
    return "'" + String.valueOf(value) + "'" ;
  }
}

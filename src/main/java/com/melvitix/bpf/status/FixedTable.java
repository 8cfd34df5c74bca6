/*
 * Default code table: reads code-to-message pairs from the META-INF/status.xml resource in Java
 * properties XML format. A missing resource leaves the table empty, and a read or parse error is
 * printed to standard error instead of thrown.
 */
package com.melvitix.bpf.status;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

class FixedTable extends CodeTable {
  
  private Properties map = new Properties() ;

  public FixedTable() {
    InputStream stream = FixedTable.class.getClassLoader().getResourceAsStream("META-INF/status.xml") ;    
    if(stream != null){
      try{
        try{
          map.loadFromXML(stream) ;
        }finally{
          stream.close();
        }
      }catch(IOException ex){
        ex.printStackTrace(System.err) ;
      }
    }
  }

  @Override
  protected String findMessage(String code) {
    return map.getProperty(code);
  }

  @Override
  protected Set<String> findCodes() {
    return map.stringPropertyNames() ;
  }

}

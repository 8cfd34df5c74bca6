package com.melvitix.bpf.xact;

import com.melvitix.bpf.common.concurrent.IdGenerator;

import java.util.Arrays;

import javax.transaction.xa.Xid;

/**
 * Xid of a resource enlisted in a GlobalTransaction. Equal to another Xid only when the format
 * id, the global transaction id and the branch qualifier all are.
 */
public class GlobalXid implements Xid {
  
  private final int formatId ;
  
  private final byte[] globalTransactionId ;
  
  private final byte[] branchQualifier ;
  
  private GlobalXid(int formatId, byte[] globalTransactionId, byte[] branchQualifier) {
    this.formatId = formatId ;
    this.globalTransactionId = globalTransactionId ;
    this.branchQualifier = branchQualifier ;
  }
  
  /**
   * The global transaction id is the time and the next id of the IdGenerator, so no other call
   * returns it.
   */
  public static GlobalXid getUniqueXid(int formatId) {
    String id = System.currentTimeMillis() + "-" + IdGenerator.getInstance().next() ;
    return new GlobalXid(formatId, id.getBytes(), new byte[0]) ;
  }

  @Override
  public int getFormatId() {
    return formatId ;
  }

  @Override
  public byte[] getGlobalTransactionId() {
    return globalTransactionId.clone() ;
  }

  @Override
  public byte[] getBranchQualifier() {
    return branchQualifier.clone() ;
  }
  
  @Override
  public boolean equals(Object other) {
    if(!(other instanceof Xid)){
      return false ;
    }
    Xid xid = (Xid) other ;
    return formatId == xid.getFormatId()
        && Arrays.equals(globalTransactionId, xid.getGlobalTransactionId())
        && Arrays.equals(branchQualifier, xid.getBranchQualifier()) ;
  }
  
  @Override
  public int hashCode() {
    return formatId ^ Arrays.hashCode(globalTransactionId) ^ Arrays.hashCode(branchQualifier) ;
  }
  
  @Override
  public String toString() {
    return "GlobalXid[" + formatId + ", " + new String(globalTransactionId) + ", "
        + new String(branchQualifier) + "]" ;
  }
}

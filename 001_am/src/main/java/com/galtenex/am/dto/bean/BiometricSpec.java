/*
 * Bean view of the clientcore BiometricSpec, with two int properties, vendor and type, and a
 * string label. Each property is delegated to a clientcore object created on first use in the
 * inherited $to. The class is final, so this accessor pattern cannot be overridden.
 */
package com.galtenex.am.dto.bean;

import java.util.Map;

public final class BiometricSpec extends DataTransferObject {
  public BiometricSpec() { }
  public BiometricSpec(com.galtenex.am.xmlrpc.clientcore.BiometricSpec to) {
    setFrom(to);
  }
  /**
   * Converts once: if $to is already a clientcore BiometricSpec it is returned as it is, and
   * otherwise a new one is filled from toMap().
   */
  public com.galtenex.am.xmlrpc.clientcore.BiometricSpec convertBiometricSpec() {
    if (!(this.$to instanceof com.galtenex.am.xmlrpc.clientcore.BiometricSpec)) {
      Map m = this.toMap();
      this.$to = new com.galtenex.am.xmlrpc.clientcore.BiometricSpec();
      this.$to.setFrom(m);
    }
    return (com.galtenex.am.xmlrpc.clientcore.BiometricSpec)this.$to;
  }
  public static com.galtenex.am.xmlrpc.clientcore.BiometricSpec[] convertBiometricSpecs(BiometricSpec[] values)
  {
    if (values == null) return null;
    com.galtenex.am.xmlrpc.clientcore.BiometricSpec[] oo = 
        new com.galtenex.am.xmlrpc.clientcore.BiometricSpec[values.length];
    // A null array gives null; a null element throws NullPointerException.
    for (int i=0; i<oo.length; i++) oo[i] = values[i].convertBiometricSpec();
    return oo;
  } 
  public static BiometricSpec[] readBiometricSpecs(com.galtenex.am.xmlrpc.clientcore.BiometricSpec[] values) {
    if (values == null) return null;
    BiometricSpec[] oo = new BiometricSpec[values.length];
    for (int i=0; i<oo.length; i++) oo[i] = new BiometricSpec(values[i]);
    return oo;
  }
  /**
   * Vendor and type are plain ints passed through without range checks.
   */
  public int getVendor() {
    return this.convertBiometricSpec().getVendor();
  }
  public void setVendor(int value) {
    this.convertBiometricSpec().setVendor(value);
  }
  public int getType() {
    return this.convertBiometricSpec().getType();
  }
  public void setType(int value) {
    this.convertBiometricSpec().setType(value);
  }
  public String getLabel() {
    return this.convertBiometricSpec().getLabel();
  }
  public void setLabel(String value) {
    this.convertBiometricSpec().setLabel(value);
  }
}

package com.dorberio.knowhow.sdk.model;

/**
 * One submitted field of a form page: its code and its raw JSON value.
 */
public class FieldEntry {
   private final String code;

   private final Object value;

   public FieldEntry(String code, Object value) {
      this.code = code;
      this.value = value;
   }

   public String getCode() {
      return code;
   }

   public Object getValue() {
      return value;
   }
}

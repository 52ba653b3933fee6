/*
 * Plain data holder for one customer: a uid, name, email, mobile number and a map of free-form
 * attributes. SdkSession keeps one instance in a volatile field behind synchronized accessors.
 */
package com.dorberio.knowhow.sdk.model;

import java.util.Map;

/**
 * customer object
 */
public class Customer {
   /**
    * the unique id of the customer
    */
   private String uid;

   private String name;

   private String email;

   private String mobile;

   /**
    * The setter stores the caller's map itself, so later changes to that map are seen through
    * getCustomerAttrs.
    */
   private Map<String, Object> customerAttrs;

   public String getUid() {
      return uid;
   }

   public void setUid(String uid) {
      this.uid = uid;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getEmail() {
      return email;
   }

   public void setEmail(String email) {
      this.email = email;
   }

   public String getMobile() {
      return mobile;
   }

   public void setMobile(String mobile) {
      this.mobile = mobile;
   }

   public Map<String, Object> getCustomerAttrs() {
      return customerAttrs;
   }

   public void setCustomerAttrs(Map<String, Object> customerAttrs) {
      this.customerAttrs = customerAttrs;
   }

   /**
    * The output includes the email, mobile and every attribute.
    */
   @Override
   public String toString() {
      return "Customer{" +
            "uid='" + uid + '\'' +
            ", name='" + name + '\'' +
            ", email='" + email + '\'' +
            ", mobile='" + mobile + '\'' +
            ", customerAttrs=" + customerAttrs +
            '}';
   }
}

package com.vmware.ts;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * {@code TransferEndpoint} describes a transfer source or target: its URL,
 * credentials and cookies.
 * 
 * @see TransferEndpointState
 */
public class TransferEndpoint implements Serializable {

   private static final long serialVersionUID = 1L;
   
   /**
    * {@code Cookie} encapsulates a cookie value sent on a request or received
    * in a response.
    * 
    */
   public static class Cookie implements Serializable {
      public String name;

      public String value;

      public String domain;

      public String path;

      public Date expires;

      public boolean secure;

      /**
       * Creates a {@code Cookie} instance with the specified name, value
       * and domain. Other cookie attributes assume their default values (null
       * for path and expiration date, and false for security flag).
       *
       * @param name
       *           the name of the cookie.
       * @param value
       *           the value of the cookie.
       * @param domain
       *           the domain this cookie can be sent to.
       */
      public Cookie(String name, String value, String domain) {
         this(name, value, domain, null, null, false);
      }

      /**
       * Creates a {@code Cookie} instance with the specified name, value,
       * domain, path, expiration date and security flag.
       *
       * @param name
       *           the name of the cookie.
       * @param value
       *           the value of the cookie.
       * @param domain
       *           the domain this cookie can be sent to.
       * @param path
       *           the path prefix served by this cookie.
       * @param expires
       *           the date when this cookie expires.
       * @param secure
       *           the secure flag.
       */
      public Cookie(String name, String value, String domain, String path, Date expires, boolean secure) {
         this.name = name;
         this.value = value;
         this.domain = domain;
         this.path = path;
         this.expires = expires;
         this.secure = secure;
      }

      /**
       * Creates a {@code Cookie} copy instance of the specified {@code Cookie}
       * instance.
       * 
       * @param cookie
       *           the {@code Cookie} object to copy.
       */
      public Cookie(Cookie cookie) {
         // Passing null throws NullPointerException here.
         this.name = cookie.name;
         this.value = cookie.value;
         this.domain = cookie.domain;
         this.path = cookie.path;
         // Only the Date reference is copied, so changing that Date through either cookie changes
         // it in both.
         this.expires = cookie.expires;
         this.secure = cookie.secure;
      }
   }

   /**
    * URL identifying the endpoint.
    */
   public URL url;

   /**
    * User name.
    */
   public String username;

   /**
    * Password.
    */
   public String password;

   /**
    * Cookies of the endpoint.
    */
   public final List<Cookie> cookies = new ArrayList<Cookie>();

   /**
    * Creates a {@code TransferEndpoint} instance whose {@code url}, username
    * and password are null and whose cookies are empty.
    */
   public TransferEndpoint() {
      this(null, null, null);
   }

   /**
    * Creates a {@code TransferEndpoint} instance with the specified parameters.
    * Cookies are empty.
    * 
    * @param url
    *           URL of the endpoint.
    * @param username
    *           user name to authenticate the endpoint.
    * @param password
    *           password to authenticate the endpoint.
    */
   public TransferEndpoint(URL url, String username, String password) {
      this.url = url;
      this.username = username;
      this.password = password;
   }

   /**
    * Adds a cookie with the specified parameters.
    * 
    * @param cookieName
    *           name of the cookie.
    * @param cookieValue
    *           value of the cookie.
    * @param domain
    *           domain the cookie is valid to.
    */
   public void addCookie(String cookieName, String cookieValue, String domain) {
      // Names are not checked for duplicates, so adding the same name twice keeps both entries in
      // order.
      cookies.add(new Cookie(cookieName, cookieValue, domain));
   }

   /**
    * This builds the copy through the constructor rather than super.clone(), and the class does
    * not implement Cloneable.
    */
   @Override
   public TransferEndpoint clone() {
      TransferEndpoint clone = new TransferEndpoint(this.url, this.username,
            this.password);

      // The two cookie lists are separate, so adding or removing a cookie in one leaves the other
      // alone. The Cookie objects in them are shared, though, so editing a cookie's fields shows
      // in both endpoints.
      clone.cookies.addAll(this.cookies);

      return clone;
   }
}

package it.telnomex.cottoemangiatoandr;

public final class Manifest {

   /** Permissions that are requested by this application */
   public static final class permission {
      /**
       * Push-messaging permission, named as this app's package plus .permission.C2D_MESSAGE.
       */
      public static final java.lang.String C2D_MESSAGE="it.telnomex.cottoemangiatoandr.permission.C2D_MESSAGE";
   }
}

/*
 * Wraps a native library that is initialised either from a file and password through init or from
 * HSM parameters through initEx. It then hands out entries one at a time and is closed again. main
 * shows the order of calls: init fills a one-element count array, getToken is called that many
 * times, and close is called whatever init returned. getErrorMsg turns any int return code into
 * text.
 */
package com.galtenex.am.core.tokenmgmt;

public class IPINImpl {
        static {
             // Runs once, when the class initialises. If the library cannot be found on the
             // library path, an UnsatisfiedLinkError is thrown and the class cannot be used.
             System.loadLibrary("IPINImplJNI");
        }

        private byte [] ptrTepvHandle;

        public IPINImpl() {
            ptrTepvHandle = new byte [8];
        }

        public native int init(String filename, String password, int[] cipinnum);
        public native int initEx(String hsmKeyName, String hsmType, String hsmLibrary, String uuid, int[] cipinnum);
        public native int getToken(String [] teleserial);
        public native int close();
        public native String getErrorMsg(int ret);

        public static void main(String [] args) {
            String filename = "G:\\export.epv";
            String password = "11111111111111111111111111111111";

            if (args.length > 0) {
                filename = args [0];
            }
            if (args.length > 1) {
                password = args [1];
            }

            IPINImpl pinimpl = new IPINImpl();
            // A one-element array used as an out-parameter, into which init writes the entry
            // count.
            int[] cpinnum = new int [1];
            int ret = pinimpl.init(filename, password, cpinnum);
            System.out.println("init: ret="+ret+" "+pinimpl.getErrorMsg(ret)+", count="+cpinnum[0]+", ptr="+pinimpl.ptrTepvHandle);
            // Entries are read only when init returned zero.
            if (0 == ret) {
                // Each getToken call fills this array, with the serial number in slot 0 and the
                // PIN in slot 1.
                String [] teleserial = new String [2];
                for (int i = 0; i< cpinnum[0]; i++) {
                     ret = pinimpl.getToken(teleserial);
                     System.out.println("  "+i+". ret="+ret+" "+pinimpl.getErrorMsg(ret)+", serialnum="+teleserial[0]+", pin="+teleserial[1]);
                }
            }
            ret = pinimpl.close();
            System.out.println("close: ret="+ret+" "+pinimpl.getErrorMsg(ret)+", count="+cpinnum[0]+", ptr="+pinimpl.ptrTepvHandle);
        }
}

/*
 * Holds a process-wide debug switch and output target in static fields, and prints messages and
 * exception stack traces only while debugging is on and a writer is set. Setting a stream wraps it
 * in a writer, and setting a writer turns the switch on when it is non-null and off when it is
 * null.
 */
package oracle.ord.im.client.service;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class DebugPrinter {
  static public boolean DEBUG = false;
  static public PrintStream m_debugStream=null;
  static public PrintWriter m_debugWriter=null;
  static public void startDebugging() { setDebugStream(System.out); }
  static public void stopDebugging() { setDebugStream(null); }
  static public void setDebug(boolean debugState) { DEBUG=debugState; }
  static public void setDebugStream(PrintStream debugStream) {
    if (debugStream!=null) setDebugWriter(new PrintWriter(debugStream));
    else setDebugWriter(null);
    m_debugStream = debugStream;
  }
  static public PrintStream getDebugStream() { return m_debugStream; }
  static public void setDebugWriter(PrintWriter debugWriter) {
    if (debugWriter==null) setDebug(false);
    else setDebug(true);
    m_debugWriter = debugWriter;
  }
  static public PrintWriter getDebugWriter() { return m_debugWriter; }
  static public void print(String s) {
    if (!DEBUG) return;
    if (m_debugWriter==null) return;
    // Messages are printed with no trailing newline, so on standard output a newline is written
    // first to start each message on its own line.
    if (m_debugStream==System.out) m_debugWriter.println();
    m_debugWriter.print(s);
    m_debugWriter.flush();
  }
  static public void print(Exception e) {
    if (!DEBUG) return;
    if (m_debugWriter==null) return;
    if (e==null) return;
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    e.printStackTrace(pw);
    print(sw.toString());
  }
}

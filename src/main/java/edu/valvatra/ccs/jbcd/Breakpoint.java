/*
 * Models a breakpoint as a class name, a method name, the method's argument types and a bytecode
 * offset. The argument types are either given ready-made or parsed from a comma-separated list of
 * Java type names, and toString renders the same form back.
 */
package edu.valvatra.ccs.jbcd;

import java.util.StringTokenizer;

import org.apache.bcel.classfile.Utility;
import org.apache.bcel.generic.Type;

public class Breakpoint {
  protected String className;
  protected String methodName;
  protected Type[] methodArgs;
  protected int index;

  public Breakpoint(String className,
		    String methodName,
		    String methodArgs,
		    int index) {
    this.className = className;
    this.methodName = methodName;
    this.methodArgs = parseArgList(methodArgs);
    this.index = index;
  }

  public Breakpoint(String className,
		    String methodName,
		    Type[] methodArgs,
		    int index) {
    this.className = className;
    this.methodName = methodName;
    this.methodArgs = methodArgs;
    this.index = index;
  }

  protected Type[] parseArgList(String argList) {
    String localArgList = replaceInString(argList, " ", "");
    localArgList = replaceInString(localArgList, "\t", "");
    localArgList = replaceInString(localArgList, "\n", "");
    StringTokenizer tokenizer = new StringTokenizer(localArgList, ",");
    Type[] result = new Type[tokenizer.countTokens()];
    for(int i=0 ; tokenizer.hasMoreTokens() ; i++) {
      result[i] = Type.getType(Utility.getSignature(tokenizer.nextToken()));
    }
    return result;
  }

  public String getClassName() {
    return className;
  }

  public String getMethodName() {
    return methodName;
  }

  public Type[] getMethodArgs() {
    return methodArgs;
  }

  public int getIndex() {
    return index;
  }

  public String toString() {
    // Produces text such as "Breakpoint: A.m(int, java.lang.String):3", with no separator after
    // the last argument.
    String result = "Breakpoint: "+getClassName()+"."+getMethodName()+"(";
    if (methodArgs.length != 0) {
      for (int i=0; i < methodArgs.length-1 ; i++) {
	result += methodArgs[i].toString()+", ";
      }
      result += methodArgs[methodArgs.length-1].toString();
    }
    result += "):"+getIndex();
    return result;
  }

  private String replaceInString(String str,
				 String oldText,
				 String newText) {
    StringBuffer strBuffer = new StringBuffer(str);
    for(int index = 0 ; index < strBuffer.length() ; ) {
      // When newText is empty the index stays put, so runs of the removed text are all caught; for
      // example "a  b" becomes "ab".
      if (strBuffer.substring(index, index+oldText.length()).equals(oldText)) {
	strBuffer.replace(index, index+oldText.length(), newText);
	// Skipping past the inserted text keeps it from being scanned again.
	index += newText.length();
      }
      else {
	index++;
      }
    }
    return strBuffer.toString();
  }

}

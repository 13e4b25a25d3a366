/*
 * Holds one entered method: its class, name and signature, the breakpoint offsets that apply to
 * it, and its BCEL class, method and instruction list. The runtime pushes a frame on method start,
 * calls setCode, and on method end pops it and restores the caller's code from the frame below.
 * The breakpoint list is created lazily, and null means none, which the runtime's breakpoint check
 * tests for.
 */
package edu.valvatra.ccs.jbcd;

import java.util.Vector;

import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.InstructionList;

public class StackFrame {
    protected String methodname;
    
    protected String methodSig;
    
    protected String classname;
    /**
     * Integer bytecode offsets; null until the first add and again after clearBreakpoints. It may
     * hold duplicates.
     */
    protected Vector breakpoints;
    /**
     * The method's class, code and instructions, made current again when a callee returns.
     */
    protected JavaClass javaClass;
    protected Method method;
    protected InstructionList instructionList;

    /**
     * The code fields and breakpoints stay null until setCode and addBreakpoint.
     */
    public StackFrame(String classname, String methodname, String methodsig) {
        this.classname = classname;
        this.methodname = methodname;
        this.methodSig = methodsig;
    }

    /**
     * Contract check: all three names must be non-null and non-empty.
     */
    protected boolean StackFrame_Precondition(String classname,
                                              String methodname,
                                              String methodsig) {
       return (classname != null && classname.length() > 0
                 && methodname != null && methodname.length() > 0
                 && methodsig != null && methodsig.length() > 0);
    }
    
    public String getMethodName() {
        return methodname;
    }
    
    public String getMethodSignature() {
        return methodSig;
    }
    
    public String getClassName() {
        return classname;
    }
    
    public Vector getBreakpoints() {
        return breakpoints;
    }
    
    public void setCode(JavaClass javaClass, Method method,
                        InstructionList instructionList) {
        this.javaClass = javaClass;
        this.method = method;
        this.instructionList = instructionList;
    }
    
    public JavaClass getJavaClass() {
        return javaClass;
    }
    
    public Method getMethod() {
        return method;
    }
    
    public InstructionList getInstructionList() {
        return instructionList;
    }
    
    /**
     * Add the breakpoint indexed by index to the list of breakpoints in this
     * stack frame.
     * @param index: index of breakpoint in the instruction list.
     */
    public void addBreakpoint(int index) {
        if (breakpoints == null)
            breakpoints = new Vector();
        // No duplicate check, so adding the same offset twice stores it twice.
        breakpoints.addElement(new Integer(index));
    }
    

    /**
     * Removes one occurrence of the breakpoint offset, so a duplicate still triggers.
     */
    public void removeBreakpoint(int index) {
        // removeElement matches by Integer equality, so the boxed value need not be the same
        // object that was added.
        if (breakpoints != null)
            breakpoints.removeElement(Integer.valueOf(index));
    }
    
    public void clearBreakpoints() {
        // Sets the list to null rather than emptying it, so getBreakpoints returns null
        // afterwards.
        breakpoints = null;
    }

    protected boolean addBreakpoint_Precondition(int index) {
        return (index >= 0);
    }

    protected boolean addBreakpoint_Postcondition(int index, Void result) {
        // Contract check that the offset is present after an add.
        return (breakpoints != null && breakpoints.contains(new Integer(index)));
    }

    /**
     * The frame's three names must stay non-null and non-empty.
     */
    protected boolean _Invariant() {
        return (classname != null && classname.length() > 0
                 && methodname != null && methodname.length() > 0
                 && methodSig != null && methodSig.length() > 0);
    }
}

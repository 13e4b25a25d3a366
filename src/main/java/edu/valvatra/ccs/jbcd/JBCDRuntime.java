package edu.valvatra.ccs.jbcd;

import java.util.Stack;
import java.util.Vector;

import org.apache.bcel.Repository;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
 * Global debugger state driven by instrumented code; one thread and one current frame are assumed.
 */
public class JBCDRuntime {
    protected static Stack callStack = new Stack();
    protected static StackFrame stackframe;
    protected static DebuggerUI ui;
    
    /*
     * The currently executing instruction.
     */
    protected static JavaClass currentClass;
    protected static Method currentMethod;
    protected static InstructionHandle currentInstruction;
    protected static InstructionList instructionList;
    
    /*
     * The offset in bytes of the currently executing instruction, and its
     * position, as the statement hook passes them.
     */
    protected static int instructionIndex;
    protected static int instructionPosition;
    
    protected static Vector breakpoints;

    // Default UI and an empty breakpoint list.
    static {
        if (ui == null)
            ui = new TextUI();
        
        breakpoints = new Vector();
    }

    /**
     * Called on entry to each instrumented method: pushes a frame, finds the method and its
     * breakpoints, and resets the instruction counters.
     */
    public static void methodStart(String classname, String name,
    String signature) {
        
        stackframe = new StackFrame(classname, name, signature);
        callStack.push(stackframe);
        
        try {
            currentClass = Repository.lookupClass(classname);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e.getMessage());
        }

        Method[] methods = currentClass.getMethods();
        for (int i=0 ; i < methods.length ; i++) {
            if (methods[i].getName().equals(name)
            && methods[i].getSignature().equals(signature)) {
                currentMethod = methods[i];
                break; //! Note there is no check in case we walk all
                // the way and don't find anything.
            }
        }
        
        // Check if there is a breakpoint for this method
        for (int i=0 ; i <breakpoints.size() ; i++) {
            Breakpoint brkpt = (Breakpoint) breakpoints.elementAt(i);
            if (appliesTo(brkpt, stackframe))
                stackframe.addBreakpoint(brkpt.getIndex());
        }
        
        // Set up instruction list, kept in the frame for when a callee returns
        MethodGen mg = new MethodGen(currentMethod, classname,
        new ConstantPoolGen(currentClass.getConstantPool()));
        instructionList = mg.getInstructionList();
        stackframe.setCode(currentClass, currentMethod, instructionList);
        // Initialize pointers
        currentInstruction = instructionList.getStart();
        // Offsets start at zero, so breakpoint indices are byte offsets from the method's first
        // instruction.
        instructionIndex = 0;
        instructionPosition = 0;
        
        // Notify the UI, if any, of the method start
        ui.methodStart(classname, name, signature);
    }
    
    /**
     * Pops the frame and restores the caller's so later statements report the right method.
     */
    public static void methodEnd() {
        ui.methodEnd(stackframe.getClassName(),
        stackframe.getMethodName(),
        stackframe.getMethodSignature());
        
        // Leave the current stack frame
        callStack.pop();
        if (!callStack.empty()) {
            stackframe = (StackFrame) callStack.peek();
            currentClass = stackframe.getJavaClass();
            currentMethod = stackframe.getMethod();
            instructionList = stackframe.getInstructionList();
        }
        else
            stackframe = null;
    }
    
    /**
     * Reports the instruction about to run, given by its original byte offset and its position
     * (count of instructions before it); example: the instruction after a 3-byte one at offset 0
     * comes with index 3 and position 1.
     */
    public static void statement(int index, int position) {
        instructionIndex = index;
        instructionPosition = position;
        currentInstruction = instructionList.findHandle(index);
        boolean shouldBreakHere = hitBreakPoint();
        
        ui.statement(instructionIndex,
        stackframe.getClassName(),
        stackframe.getMethodName(),
        stackframe.getMethodSignature(),
        shouldBreakHere);
    }
    
    /**
     * Compares only the current frame's breakpoints against the byte offset, not the instruction
     * position.
     */
    protected static boolean hitBreakPoint() {
        int i;
        // If there's a break point at this instruction index...
        if (stackframe.getBreakpoints() != null) {
            for (i=0 ; i < stackframe.getBreakpoints().size() ; i++) {
                int bkptIndex =
                ((Integer) stackframe.getBreakpoints().elementAt(i)).intValue();
                if (bkptIndex == getInstructionIndex())
                    return true;
            }
            return false;
        }
        else
            return false;
    }
    
    //! Should the responsibility for the following two methods be actually
    // in the user interface?
    
    public static void addBreakpoint(Breakpoint brkpt) {
        // Stored globally for later calls, and also applied at once if it names the method now
        // running.
        breakpoints.addElement(brkpt);
        
        // Mark this breakpoint for the current method
        if (appliesTo(brkpt, stackframe))
            stackframe.addBreakpoint(brkpt.getIndex());
    }
    
    /**
     * Breakpoints match a frame only when class, name and each argument type agree exactly.
     */
    protected static boolean appliesTo(Breakpoint brkpt, StackFrame frame) {
        boolean sameArgs = true;
        Type[] argTypes =
        Type.getArgumentTypes(frame.getMethodSignature());
        if (argTypes.length == brkpt.getMethodArgs().length) {
            for (int i=0 ; i < argTypes.length ; i++) {
                if (!argTypes[i].equals(brkpt.getMethodArgs()[i])) {
                    sameArgs = false;
                    break;
                }
            }
        }
        else
            sameArgs = false;
        return brkpt.getClassName().equals(frame.getClassName())
        && brkpt.getMethodName().equals(frame.getMethodName())
        && sameArgs;
    }
    
    public static void removeBreakpoint(int id) {
        // The id is the position shown by listBreakpoints, so removal shifts the ids of later
        // entries.
        Breakpoint brkpt = (Breakpoint) breakpoints.remove(id);
        // Frames of its method already entered lose its offset as well.
        for (int i=0 ; i < callStack.size() ; i++) {
            StackFrame frame = (StackFrame) callStack.elementAt(i);
            if (appliesTo(brkpt, frame))
                frame.removeBreakpoint(brkpt.getIndex());
        }
    }

    protected static boolean removeBreakpoint_Precondition(int id) {
        return ((id >= 0) && (id < breakpoints.size()));
    }
    
    public static void clearBreakpoints() {
        // Frames already entered lose their copied offsets as well.
        breakpoints.clear();
        for (int i=0 ; i < callStack.size() ; i++)
            ((StackFrame) callStack.elementAt(i)).clearBreakpoints();
    }

    protected static boolean clearBreakpoints_Postcondition(Void result) {
        return breakpoints.isEmpty();
    }
    
    public static void setUI(DebuggerUI debuggerui) {
        ui = debuggerui;
    }

    protected static boolean setUI_Precondition(DebuggerUI debuggerui) {
        return (debuggerui != null);
    }

    protected static boolean setUI_Postcondition(DebuggerUI debuggerui,
						 boolean result) {
    	return (ui != null);
    }
    
    public static JavaClass getCurrentClass() {
        return currentClass;
    }
    
    public static Method getCurrentMethod() {
        return currentMethod;
    }
    
    public static InstructionHandle getCurrentInstruction() {
        return currentInstruction;
    }
    
    public static InstructionList getInstructionList() {
        return instructionList;
    }
    
    public static int getInstructionIndex() {
        return instructionIndex;
    }
    
    public static int getInstructionPosition() {
        return instructionPosition;
    }
    
    public static Vector getBreakpoints() {
        return breakpoints;
    }
}

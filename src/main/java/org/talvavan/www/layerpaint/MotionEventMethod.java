/*
 * Calls a MotionEvent method by name through reflection and returns its int result, or the given
 * default when the method is missing or fails. The lookup runs once, on the first call, against
 * that event's runtime class.
 */
package org.talvavan.www.layerpaint;

import android.view.MotionEvent;

import java.lang.reflect.Method;

public class MotionEventMethod {
    private boolean m_lookedUp = false;
    private boolean m_disabled = true;
    private Method m_method = null;
    private Class<?>[] m_argTypes;
    private String m_methodName;
    private int m_defaultResult;
    
    public MotionEventMethod(String methodName, Class<?>[]argTypes, int default_result) {
        m_argTypes = argTypes;
        m_methodName = methodName;
        m_defaultResult = default_result;
    }
    
    public int invoke(MotionEvent event, Object []argValues) {
        if (m_lookedUp == false) {
            m_lookedUp = true;                
            
            @SuppressWarnings("rawtypes")
            Class clazz = event.getClass();
            try {
                m_method = clazz.getMethod(m_methodName, m_argTypes);
                // A trial call decides whether the method is usable, so a successful first invoke
                // calls it twice; any failure here disables the object for good.
                m_method.invoke(event, argValues);
                m_disabled = false;
            } catch (Exception e) {
                e.printStackTrace();                    
            }
        }
        
        int result = m_defaultResult;
        if (m_disabled) {
        } else if (m_method == null) {
        } else {
            result = m_defaultResult;
            try {
                // The result must be an Integer; a failing or mistyped call disables all later
                // calls.
                result = (Integer)m_method.invoke(event, argValues);
            } catch (Exception e) {
                e.printStackTrace();
                m_disabled = true;
            }                    
        }  
        
        return result;
    }
}

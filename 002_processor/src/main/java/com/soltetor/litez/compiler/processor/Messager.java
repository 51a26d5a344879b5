/*
 * Forwards log output from an annotation processor to a compiler Messager kept in static state,
 * which init must set before any log call.
 */
package com.soltetor.litez.compiler.processor;

import javax.tools.Diagnostic;

public class Messager {
    private static javax.annotation.processing.Messager messager;

    public static void log(Object... msg){
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < msg.length; i++) {
            Object m = msg[i];
            if(m == null){
                throw new NullPointerException("loop at " + i +", object is null");
            }
            // Every argument gets a trailing comma, so log("a", 1) emits "a,1," as one warning.
            builder.append(m.toString()).append(",");
        }
        messager.printMessage(Diagnostic.Kind.WARNING,builder);
    }

    public static void init(javax.annotation.processing.Messager messager) {
        Messager.messager = messager;
    }
}

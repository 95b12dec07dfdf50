/*
 * Declares an activity class that adds nothing to NativeApplicationActivity's inherited behavior.
 */
package com.valvatix.CJA;

import com.ideateca.core.framework.NativeApplicationActivity;

public class Carrot_JabberActivity extends NativeApplicationActivity 
{
}

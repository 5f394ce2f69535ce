// Stand-in for the serial library's message definitions; the readers only create it, so it holds nothing.
package com.vallerex.serial;

public class MessageDef {
}

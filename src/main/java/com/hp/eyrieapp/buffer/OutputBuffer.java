package com.hp.eyrieapp.buffer;

/**
 * Created by every AppTask; no member of it is used.
 */
public class OutputBuffer {
}

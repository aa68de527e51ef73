package com;

/**
 * A window that can own the program's dialogs; BaseDialog takes it as the owner frame.
 */
public interface DialogOwner
{
}

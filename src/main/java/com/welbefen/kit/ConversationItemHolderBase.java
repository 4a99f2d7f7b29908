/*
 * Empty subclass of ConversationItemHolder that adds no members or behavior.
 */
package com.welbefen.kit;

public  abstract class ConversationItemHolderBase extends ConversationItemHolder{
	
}

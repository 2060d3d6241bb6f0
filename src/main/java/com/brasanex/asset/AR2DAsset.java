/*
 * Subclasses ARAsset without adding or overriding any member.
 */
package com.brasanex.asset;

public class AR2DAsset extends ARAsset
{

}

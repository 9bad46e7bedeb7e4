/*
 * Public-field holder of four strings: landscape and portrait, each with an online variant.
 */
package com.priraro.parser.model.subregional;

public class AdImageLinks {
	public String	landscape;
	public String	landscapeOnline;
	public String	portrait;
	public String	portraitOnline;
}

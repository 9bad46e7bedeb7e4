package com.priraro.parser.model.subscription;

import java.util.ArrayList;

/**
 * Four string lists, Device, Campaign, DeepLinking and Store, each null until assigned.
 */
public class Restrictions {
	public ArrayList<String>	Device;
	public ArrayList<String>	Campaign;
	public ArrayList<String>	DeepLinking;
	public ArrayList<String>	Store;
}

/*
 * Model type for Package records; newInstance supplies fresh blank instances for generic parsers
 * such as JsonUtil.
 */
package cn.sellelia.baas.sdk.model.service;

import cn.sellelia.baas.sdk.KWModel;

public class Package extends KWModel<Package> {
	public Package() {
		super("Package", "Package");
	}

	@Override
	public Package newInstance() {
		return new Package();
	}
}

/*
 * Model type for Service records, which can also fetch the Package records that point back to them
 * through a serviceId field.
 */
package cn.sellelia.baas.sdk.model.service;

import cn.sellelia.baas.sdk.KWModel;
import cn.sellelia.baas.sdk.KWQuery;
import cn.sellelia.baas.sdk.http.HttpException;

import java.io.IOException;
import java.util.List;

public class Service extends KWModel<Service> {
	public Service() {
		super("Service", "Service");
	}

	public List<Package> findPackageList(KWQuery query) throws IOException, HttpException {
		if (query == null) {
			query = new KWQuery();
		}
		// This changes the caller's query by adding a serviceId match on this record's id. A null
		// query becomes a new one that carries only that filter.
		query.equalTo("serviceId", this.getId());
		Package pkg = new Package();
		return pkg.find(query);
	}

	@Override
	public Service newInstance() {
		return new Service();
	}
}

/*
 * Holds one car service record: an id, a service date string and a JSONArray of service entries,
 * all set by the constructor. getServices returns the stored array itself, so changes made through
 * it show up in the model.
 */
package mn.mongoldaatgal.www.mongoldaatgal.adapters;

import org.json.JSONArray;

public class CarServicesModel {
    String id=null;
    String service_date=null;
    JSONArray services=null;

    public CarServicesModel(String id, String service_date, JSONArray services) {
        this.id = id;
        this.service_date = service_date;
        this.services=services;
    }

    public String getId() {
        return id;
    }

    public String getService_date() {
        return service_date;
    }

    public JSONArray getServices() {
        return services;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setService_date(String service_date) {
        this.service_date = service_date;
    }

    public void setServices(JSONArray services) {
        this.services = services;
    }
}

package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.log.LoggerX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.WintreTestBase;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.Wintre;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.WebserverActions;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply.ApplicableProfiles;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

public class NgxConfModifierTest extends WintreTestBase {

	public static class Agents {
		public Set<String> ids() {
			return Set.of("10.0.0.7");
		}
	}

	static class CheckingActions implements WebserverActions {
		public String startNginx() { return ""; }
		public void stopNginx() { }
		public boolean isNginxRunning() { return true; }
		public boolean isNginxConfValid() throws Exception {
			Process p = new ProcessBuilder("/usr/sbin/nginx", "-t", "-p", HOME.resolve("ngx").toString() + "/", "-c", "nginx.conf", "-e", "error.log").redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			System.out.println("NGINX -t: " + out);
			return p.waitFor() == 0;
		}
		public RestartOutput quickRestart() { return new RestartOutput(0, true); }
	}

	@Test
	public void draft() throws Exception {
		write("ngx/nginx.conf", "events {\n}\nhttp {\n\tclient_body_temp_path tmp;\n\tproxy_temp_path tmp;\n\tfastcgi_temp_path tmp;\n\tuwsgi_temp_path tmp;\n\tscgi_temp_path tmp;\n\taccess_log off;\n\t#WINTRE_HEADER_START\n\t#WINTRE_HEADER_END\n\tserver {\n\t\tlisten 127.0.0.1:" + NGINX_PORT + ";\n\t\tlocation / {\n\t\t\t#WINTRE_LOCATION_START_api\n\t\t\t#WINTRE_LOCATION_END_api\n\t\t}\n\t}\n}\n");
		write("ngx/module.xml", "<wintre><groups><major_group name=\"agent\"><minor_group name=\"all\"><request name=\"api\"/></minor_group></major_group></groups>"
				+ "<minor_profile><profile name=\"normal\" major_group=\"agent\" default=\"true\"><minor_group name=\"all\"/></profile></minor_profile></wintre>");
		write("ngx/main.xml", "<wintre_configuration>"
				+ "<webserver_files><file>ngx/nginx.conf</file></webserver_files>"
				+ "<throttling_files><file>ngx/module.xml</file></throttling_files>"
				+ "<constants><switch bandwidth_limiting=\"ON\" request_rate_limiting=\"ON\"/><usable_bandwidth percentage=\"80\"/>"
				+ "<locations backup_folder_path=\"ngx/backup\"/></constants>"
				+ "<markers><header start=\"#WINTRE_HEADER_START\" end=\"#WINTRE_HEADER_END\"/><location start=\"#WINTRE_LOCATION_START_\" end=\"#WINTRE_LOCATION_END_\"/></markers>"
				+ "<skip_throttling><condition>$http_x_wintre_skip</condition><equal>true</equal></skip_throttling>"
				+ "<variable><class name=\"" + Agents.class.getName() + "\"><method name=\"ids\" variable=\"dsIds\"/></class></variable>"
				+ "<agent_groups><group name=\"ds\" load_from=\"dsIds\"/><group name=\"fixed\"><id>10.0.0.9</id></group></agent_groups>"
				+ "<resource_sharing><major_profile name=\"normal\" default=\"true\"><major_group name=\"agent\">"
				+ "<bandwidth percentage=\"100\"><group name=\"ds\" percentage=\"25\"/></bandwidth>"
				+ "<connection max=\"200\" max_per_agent=\"20\"><group name=\"ds\" max=\"40\" max_per_agent=\"4\"/></connection>"
				+ "<request_per_minute max=\"12000\" max_per_agent=\"600\"><group name=\"ds\" max=\"3000\" max_per_agent=\"300\"/></request_per_minute>"
				+ "</major_group></major_profile></resource_sharing>"
				+ "<profile_bargainer>com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreProfileBargainer</profile_bargainer>"
				+ "</wintre_configuration>");
		Wintre wintre = new Wintre(new LoggerX("WintreLogger"), new FileX("ngx/main.xml"), new CheckingActions());
		System.out.println("INIT " + wintre.initializeAndRestart().isThrottlingApplied);
		System.out.println(read("ngx/nginx.conf"));
		System.out.println("APPLY " + wintre.apply(ApplicableProfiles.getDefault(wintre.getConfiguration()), new Bandwidth(10, Bandwidth.UNIT.MBPS), true, null).isThrottlingApplied);
		System.out.println(read("ngx/nginx.conf"));
	}
}

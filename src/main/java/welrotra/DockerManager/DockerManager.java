/*
 * Manages connections to Docker daemons, keyed by a host label, and drives containers through the
 * Spotify docker client. ConnectDockerDaemon must run for a label before GetDockerClient or
 * GetDockerIp can read it from the shared map. The client they return is then passed in to the
 * container methods. CreateContainer turns space-separated strings into host and container
 * settings, then creates, starts and inspects the container. ExecuteCmd runs a command in a
 * container and returns its output, while ExecuteCmd_NonSync starts one and returns no output.
 */
package welrotra.DockerManager;

import com.spotify.docker.client.ContainerNotFoundException;
import com.spotify.docker.client.DefaultDockerClient;
import com.spotify.docker.client.DockerClient;
import com.spotify.docker.client.DockerException;
import com.spotify.docker.client.LogStream;
import com.spotify.docker.client.messages.ContainerConfig;
import com.spotify.docker.client.messages.ContainerCreation;
import com.spotify.docker.client.messages.ContainerInfo;
import com.spotify.docker.client.messages.HostConfig;
import com.spotify.docker.client.messages.PortBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DockerManager {
	
	/**
	 * Pairs a connected client with the address string it was built from, so both can be found by
	 * one label.
	 */
	class DockerInfo {
		private DockerClient dc;
		private String ip;
		
		DockerInfo(DockerClient dc, String ip) {
			this.dc = dc;
			this.ip = ip;
		}
		public DockerClient getDc() {
			return dc;
		}
		public String getIp() {
			return ip;
		}
	}
	
	/**
	 * Label to connection; this class owns these clients and closes one when its label is
	 * reconnected. The map is not synchronized.
	 */
	private HashMap<String, DockerInfo> docker_hashmap = new HashMap<String, DockerInfo>();
	
	
	public static void main(String args[]) throws DockerException, InterruptedException{
		
		// This method is for test program.
		DockerManager dm = new DockerManager();
		
		// ipaddr should be changed according to computing host's IP, or given as the first argument
		dm.ConnectDockerDaemon("test", args.length > 0 ? args[0] : "http://203.0.113.10:4243");
		DockerClient dc = dm.GetDockerClient("test");
		// Tokens "11111:80 81 12345:82" bind container port 80 to host 11111, expose 81 with an
		// empty host port, and bind 82 to 12345. Memory is 30000000 and CPU shares are 2048.
		dm.CreateContainer("11111:80 81 12345:82", 
				"", "", 
				false, false, 
				"", "mycontainer", 
				"ubuntu:14.04", true, 
				true, "bin/bash", 
				"", "", "30000000", 
				"2048","mycon", dc);
	}
	
	/**
	 * Pings before storing, so an unreachable daemon throws, its client is closed and it is never
	 * registered under hostname; a later call with the same hostname replaces the entry and closes
	 * the client it held.
	 */
	public void ConnectDockerDaemon(String hostname, String ip) throws DockerException, InterruptedException{
		DockerClient dc = new DefaultDockerClient(ip);
		try {
			dc.ping();
		} catch (Exception e) {
			dc.close();
			throw e;
		}
		DockerInfo old = docker_hashmap.put(hostname, new DockerInfo(dc, ip));
		if (old != null) {
			old.getDc().close();
		}
	}
	
	public DockerClient GetDockerClient(String hostname){
		// An unregistered label makes get return null, so this throws NullPointerException; the
		// same holds for GetDockerIp.
		return docker_hashmap.get(hostname).getDc();
	}
	
	public String GetDockerIp(String hostname){
		return docker_hashmap.get(hostname).getIp();
	}
	
	public ContainerInfo InspectContainer(String name, DockerClient dc) throws DockerException, InterruptedException, ContainerNotFoundException{
		return dc.inspectContainer(name);
	}
	
	public String ExecuteCmd(String s_Cmd, String s_ContainerID, DockerClient dc) throws DockerException, InterruptedException {
	
	System.out.println(s_Cmd);
	// Splitting on single spaces allows no quoting, so an argument containing a space is broken
	// apart, and double spaces yield empty arguments.
	String [] arr = s_Cmd.split(" ");
	  
	      String execId = dc.execCreate(
	          s_ContainerID,
	          arr,
	          DockerClient.ExecCreateParam.attachStdout(),
	          DockerClient.ExecCreateParam.attachStderr());
	
	      // readFully reads until the exec stream ends, so this waits for the command's stdout and
	      // stderr. The try block closes the stream afterwards.
	      try (final LogStream stream = dc.execStart(execId)) {
	        return stream.readFully();
	      }
		
	}
	
	public void ExecuteCmd_NonSync(String s_Cmd, String s_ContainerID, DockerClient dc) throws DockerException, InterruptedException {

		System.out.println("non-sync : " + s_Cmd);
		String [] arr = s_Cmd.split(" ");
		// No attach options are given here, so nothing the command prints is read or returned.
		String execId = dc.execCreate(s_ContainerID, arr);
		try (final LogStream stream = dc.execStart(execId)) {
			stream.close();
		}
	}

	  // Input : '20 20 201 221'
	  private List<String> GetListByString(String input){
		  List<String> obj = new ArrayList<String>();
		  // An empty input yields a one-element list holding "", which is why callers test for ""
		  // before using the result.
		  String [] arr = input.split(" ");
		  
		  for(int i=0; i<arr.length; i++){
			  obj.add(arr[i]);
		  }
		  return obj;
	  }

	public ContainerInfo CreateContainer(String s_port, String List_DNS, String List_Link, boolean b_IsPrivileged,boolean b_IsPublishAllPorts,
			String List_VolumeFrom, String s_Name, String s_Image, boolean b_IsAttached, boolean b_tty, String s_Cmd, String List_Entrypoint, String List_Env, String s_Memorylimit, String s_Cpushare, String s_HostName, DockerClient dc) throws DockerException, InterruptedException{
		
		// This runs even for an empty s_port, but the resulting list is only read when s_port is
		// non-empty.
		List<String> port = GetListByString(s_port);
		
		Map<String, List<PortBinding>> portBindings = new HashMap<String, List<PortBinding>>();
		Set<String> exposedPort = new HashSet<String>();
		
		HostConfig.Builder HostBuilder = HostConfig.builder().privileged(b_IsPrivileged).publishAllPorts(b_IsPublishAllPorts);
		if(!"".equals(List_Link)){ HostBuilder.links(GetListByString(List_Link)); }
		if(!"".equals(List_VolumeFrom)){ HostBuilder.volumesFrom(GetListByString(List_VolumeFrom)); }
		if(!"".equals(List_DNS)){ HostBuilder.dns(GetListByString(List_DNS)); }
		
		long i_Memory;
		int i_Cpu;
		
		// An empty string becomes 0. Any other non-numeric text throws NumberFormatException
		// before anything is sent to the daemon.
		if("".equals(s_Memorylimit)){ i_Memory = 0; }
		else{ i_Memory = Long.parseLong(s_Memorylimit); }
		
		if("".equals(s_Cpushare)){ i_Cpu = 0; }
		else{ i_Cpu = Integer.parseInt(s_Cpushare); }
		
		if(!"".equals(s_port))
		{
			for(int j=0; j<port.size(); j++){
				// A token like "8080:80" splits into host port "8080" and container port "80". A
				// bare "81" keeps the empty host port set below.
				String [] arr = port.get(j).split(":");
				
				PortBinding testPort = new PortBinding();	
				testPort.hostIp("");
				testPort.hostPort(""); 
				if(arr.length > 1)
				{
					testPort.hostPort(arr[0]);
					
					List<PortBinding> testlist = new ArrayList<PortBinding>();
					testlist.add(testPort);
					// Ports are always keyed as TCP, and a repeated container port replaces the
					// earlier binding in the map.
					portBindings.put(arr[1] + "/tcp", testlist);
					exposedPort.add(arr[1] + "/tcp");	
				}
				else
				{ 
					List<PortBinding> testlist = new ArrayList<PortBinding>();
					testlist.add(testPort);
					portBindings.put(arr[0] + "/tcp", testlist);
					exposedPort.add(arr[0] + "/tcp");	
				}
			}
			HostBuilder.portBindings(portBindings);
		}
		HostBuilder.cpuShares((long)i_Cpu);
		HostBuilder.memory(i_Memory);
				
		final HostConfig hostConfig = HostBuilder.build();
				
		// One flag, b_IsAttached, sets all three attach flags together with openStdin and
		// stdinOnce.
		final ContainerConfig.Builder ContainerBuilder = ContainerConfig.builder().image(s_Image).attachStderr(b_IsAttached).attachStdin(b_IsAttached).attachStdout(b_IsAttached).openStdin(b_IsAttached).stdinOnce(b_IsAttached).tty(b_tty); 
		if(!"".equals(s_HostName)){ 
				ContainerBuilder.hostname(s_HostName); }
		
		if(!"".equals(s_port)){ ContainerBuilder.exposedPorts(exposedPort); }
		if(!"".equals(s_Cmd)){ ContainerBuilder.cmd(GetListByString(s_Cmd)); }
		if(!"".equals(List_Entrypoint)){ ContainerBuilder.entrypoint(GetListByString(List_Entrypoint)); }
		if(!"".equals(List_Env)){ ContainerBuilder.env(GetListByString(List_Env)); }
		
		ContainerBuilder.hostConfig(hostConfig);
		
		final ContainerConfig config = ContainerBuilder.build();
		System.out.println(config);
		
		ContainerCreation creation = null;
		// An empty name creates the container without a caller-supplied name.
		if("".equals(s_Name)){ 
			creation = dc.createContainer(config); 
		}
		else{ creation = dc.createContainer(config, s_Name); 
		}
		final String id = creation.id();
		// The container is started before inspection, so the returned info reflects it after
		// start.
		dc.startContainer(id);
		
		return InspectContainer(id, dc); // InspectContainer method is implemented by DockerManager
	}
}

// Stand-in for the hosting platform's micro-service assembly settings: the RPC type from the setting mservice.rpc.type (default dubbo).
package kd.bos.mservice.config;

public class MserviceAssemblyConfig {
    public static final String MSERVICE_RPC_TYPE = System.getProperty("mservice.rpc.type", "dubbo");
}

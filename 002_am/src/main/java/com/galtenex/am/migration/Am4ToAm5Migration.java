/*
 * Command-line entry point for migrating from AM4 to AM5. main parses the options and builds the
 * tool for the chosen config file. startMigration then loads the ServiceAPI properties, asks for
 * AM4 login details when needed, connects to AM4, starts the AM5 server and runs the enabled
 * modules. These steps depend on their order: the login step reads the properties loaded first,
 * and the modules need both the service factory and the server context. Both services are shut
 * down in a finally block, whether the modules succeed or fail.
 */
package com.galtenex.am.migration;

import com.galtenex.accessmatrix.serviceapi.ServiceFactory;
import com.galtenex.accessmatrix.serviceapi.ServiceProperties;
import com.galtenex.am.core.util.TypeUtil;
import com.galtenex.am.dto.exception.SystemException;
import com.galtenex.am.server.IServerContext;
import com.galtenex.am.server.J2seServerContext;
import com.galtenex.am.util.ConsoleUtil;
import com.galtenex.am.util.FileUtil;
import com.galtenex.am.util.PasswordField;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * AM4到AM5的迁移工具从这里开始 - 加载配置、启动AM4和AM5、执行迁移模块、最后是关闭服务
 * 
 */
public class Am4ToAm5Migration {

	private static final Logger log = LogManager.getLogger(Am4ToAm5Migration.class);

	private final String configFile;
	private final MigrationConfig migrationConf;

	/**
	 * Assigned by startAm4ServiceAPI and handed to every module.
	 */
	private ServiceFactory sf;
	/**
	 * Loaded by prepareAm4ServiceAPI, then read by askForAm4AdminLogin and by startAm4ServiceAPI.
	 */
	private ServiceProperties sp;

	/**
	 * Taken from the J2seServerContext singleton once it has started.
	 */
	private IServerContext serverContext;

	public Am4ToAm5Migration(String configFile) {
		this.configFile = configFile;

		// 从XML文件读取配置文件
		try {
			// The configuration is loaded in the constructor, so a bad file fails before any
			// service is started.
			this.migrationConf = MigrationConfigurator.load(this.configFile);
		} catch (Exception e) {
			log.error("Failed to load configuration, msg=" + e.getMessage(), e);
			throw new MigrationException.ConfigurationException("Failed to load configuration, msg=" + e.getMessage(), e);
		}
	}

	public static void main(String[] args) {
		// 参数列表的排序
		final List<String> orderedOpts = new LinkedList<String>();
		// Sets the order in which options appear in the help text, used by the comparator below.
		orderedOpts.addAll(Arrays.asList(new String[] { "h", "?", "c" }));

		Options opts = new Options();

		// OptionBuilder keeps its settings in static state until create is called, so each group
		// of calls must end with create before the next option is described.
		OptionBuilder.withLongOpt("config-file");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("config file");
		OptionBuilder.withDescription("specify configuration file to load. default: ammigration.xml");
		opts.addOption(OptionBuilder.create('c'));

		OptionBuilder.withLongOpt("help");
		OptionBuilder.withDescription("print this information");
		opts.addOption(OptionBuilder.create('h'));
		OptionBuilder.withDescription("print this information");
		opts.addOption(OptionBuilder.create('?'));

		CommandLineParser parser = new PosixParser();
		CommandLine cmd;

		try {
			// Passing true stops parsing at the first token that is not a known option, instead of
			// failing on it.
			cmd = parser.parse(opts, args, true);
		} catch (ParseException e) {
			System.out.println("Failed to parse the arguments: " + e.getMessage());
			System.exit(1);

			// Never reached after exit, but it lets the compiler treat cmd as assigned below.
			return;
		}

		if (cmd.hasOption('h') || cmd.hasOption('?')) {
			HelpFormatter help = new HelpFormatter();
			help.setOptionComparator(new Comparator<Option>() {

				@Override
				public int compare(Option o1, Option o2) {
					String s1 = o1.getOpt();
					String s2 = o2.getOpt();
					int a1 = orderedOpts.indexOf(s1);
					int a2 = orderedOpts.indexOf(s2);

					if (a1 < a2) {
						return -1;
					} else if (a1 == a2) {
						return 0;
					} else {
						return 1;
					}
				}
			});
			help.printHelp("Am4ToAm5Migration [options]", opts);
			return;
		}

		// Without -c, the default file name ammigration.xml is used.
		String configFile = cmd.getOptionValue("c", "ammigration.xml");
		Am4ToAm5Migration mig = new Am4ToAm5Migration(configFile);
		mig.startMigration();
	}

	public void startMigration() {
		log.info("Starting migration tasks");

		// 准备AM4 Service API的properties配置
		prepareAm4ServiceAPI();

		// 从控制台获取AM4的管理员账号
		askForAm4AdminLogin();

		// 启动AM4 Service API，连接到AM4
		startAm4ServiceAPI();

		// 启动AM5 Server
		startAm5Server();

		// Modules run one after another (applications, then groups, then users), so a failure in
		// one skips all the later ones.
		try {
			// 根据配置启动对应的迁移模块
			if (migrationConf.getEssoAppConfig().isMigrateApplication()) {
				USOAppModule um = new USOAppModule();
				um.init(serverContext, sf, migrationConf);
				um.migrate(new HashMap<String, String>());
			}

			if (migrationConf.getGroupConfig().isMigrateGroup()) {
				GroupModule um = new GroupModule();
				um.init(serverContext, sf, migrationConf);
				um.migrate(new HashMap<String, String>());
			}

			if (migrationConf.getUserConfig().isMigrateUser()) {
				UserModule um = new UserModule();
				um.init(serverContext, sf, migrationConf);
				um.migrate(new HashMap<String, String>());
			}
		} finally {
			// the servers are stopped whether or not every module succeeds, so the tool ends
			stopAm4ServericeAPI();
			stopAm5Server();
		}
	}

	private void askForAm4AdminLogin() {
		// 如果选择了自动登录模式就不需要进行登录了

		MigrationConfig.ServiceAPIConfig sapiConf = migrationConf.getServiceApiConfig();

		if (sp.getAsBooleanWithDef("AUTO_LOGIN", false)) {
			return;
		}

		// 配置文件中已有登录密码时不需要再询问
		if (!TypeUtil.stringEmpty(sapiConf.getLoginPassword(), true)) {
			return;
		}

		System.out.println("AccessMatrix login information is required");
		// Each prompt is given the configured value along with its label.
		String segUId = ConsoleUtil.inputString("Segment UId", sapiConf.getLoginPrincipalSegUId());
		String prnUId = ConsoleUtil.inputString("Principal UId", sapiConf.getLoginPrincipalUId());
		String prnPwd = null;
		try {
			// A failure while reading the password ends the process with exit status 1.
			prnPwd = String.valueOf(PasswordField.getPassword(System.in, "Principal Password"));
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

		// The entered values overwrite the in-memory configuration, so the service factory and the
		// modules created later use them.
		sapiConf.setLoginPrincipalSegUId(segUId);
		sapiConf.setLoginPrincipalUId(prnUId);
		sapiConf.setLoginPassword(prnPwd);

		if (sapiConf.getLoginPam() <= 0) {
			// 未配置时使用默认的PAM
			sapiConf.setLoginPam(40151);
		}
	}

	private void prepareAm4ServiceAPI() {
		try {
			String sapiFile = migrationConf.getServiceApiConfig().getServicePropertiesFile();
			// A missing file name is reported as a configuration error before any lookup is tried.
			if (TypeUtil.stringEmpty(sapiFile, true)) {
				throw new MigrationException.ConfigurationException("ServiceAPI file is empty or not specified, please specify it in the configuration properly");
			}

			// The file is looked up through FileUtil with this class's loader, and the result
			// records whether it came from the classpath.
			FileUtil.LoadedFile file = FileUtil.getFileInputStream(sapiFile, getClass().getClassLoader());
			if (file == null) {
				log.error("ServiceAPI properties cannot be found, file=" + sapiFile);
				throw new MigrationException.ConfigurationException("ServiceAPI properties cannot be found, file=" + sapiFile);
			}

			if (file.isLoadedFromClassPath) {
				log.info("ServiceAPI properties file is loaded from classpath, path=" + file.fullPath);
			} else {
				log.info("ServiceAPI properties file is loaded, path=" + file.fullPath);
			}

			ServiceProperties props = new ServiceProperties();
			props.load(file.stream);
			sp = props;
		} catch (MigrationException e) {
			throw e;
		} catch (Exception e) {
			log.fatal("Failed to prepare ServiceAPI properties, msg=" + e.getMessage(), e);
			throw new MigrationException.ConfigurationException("Failed to prepare ServiceAPI properties, msg=" + e.getMessage(), e);
		}
	}

	private void startAm4ServiceAPI() {
		try {
			log.info("Initializing ServiceAPI to connect to AM4...");
			sf = ServiceFactory.getInstance(sp);
			log.info("ServiceAPI initialized, serviceFactory=" + sf);
		} catch (MigrationException e) {
			throw e;
		} catch (Exception e) {
			log.fatal("Failed to initialize ServiceAPI to connect to AM4, msg=" + e.getMessage(), e);
			// Failures here are reported as a ConnectionException, which sets a connection problem
			// apart from a configuration problem.
			throw new MigrationException.ConnectionException("Failed to initialize ServiceAPI to connect to AM4, msg=" + e.getMessage(), e);
		}
	}

	private void startAm5Server() {
		try {
			log.info("Starting AM5 Server...");
			// The server is started with an empty parameter map, and the same singleton is then
			// kept for the modules.
			J2seServerContext.getInstance().start(new HashMap<String, String>());
			serverContext = J2seServerContext.getInstance();
		} catch (Exception e) {
			throw new SystemException("Failed to start AM5, msg=" + e.getMessage(), e);
		}

		// Even when start returns without error, the server's own started state is checked before
		// the migration goes on.
		if (serverContext.isServerStarted()) {
			log.info("AM5 Server started");
		} else {
			log.fatal("AM5 Server is still not started");
			throw new SystemException("Failed to start AM5");
		}
	}

	private void stopAm4ServericeAPI() {
		log.info("Stopping AM4 ServiceAPI...");
		try {
			// Errors while stopping are only logged, so the AM5 server is still stopped
			// afterwards.
			sf.free();
		} catch (Throwable t) {
			log.warn("Exception occured when stopping AM4 ServiceAPI, msg=" + t.getMessage(), t);
		}
	}

	private void stopAm5Server() {
		log.info("Stopping AM5 Server...");
		try {
			// Errors are only logged here, so shutdown never hides an exception thrown by a
			// module.
			J2seServerContext.getInstance().stop();
		} catch (Throwable t) {
			log.warn("Exception occured when stopping AM5 Server, msg=" + t.getMessage(), t);
		}
	}
}

/*
 * Enables Spring MVC, imports further components through WebMvcImportSelector, and registers
 * WebExceptionResolver as a handler exception resolver.
 */
package dravedor.erp.framework.spring;

import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.web.servlet.HandlerExceptionResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Spring MVC配置：导入各图层web包中的组件（WebMvcImportSelector），异常由WebExceptionResolver处理
 */
@Configuration
@EnableWebMvc
@Import(WebMvcImportSelector.class)
public class WebMvcConfiguration implements WebMvcConfigurer {

	/**
	 * Spring does not add its default resolvers when this list is left non-empty, so
	 * WebExceptionResolver takes their place.
	 */
	@Override
	public void configureHandlerExceptionResolvers(List<HandlerExceptionResolver> resolvers) {
		resolvers.add(new WebExceptionResolver());
	}
}

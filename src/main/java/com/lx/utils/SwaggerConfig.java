/*
 * Builds the single Springfox Swagger 2 Docket bean, and only when the property knife4j.enable is
 * "true". It reads optional global header parameters and a base package from OS properties. When
 * no base package is configured, it falls back to the package of a bean annotated
 * @SpringBootApplication. Documentation is switched on only when a base package was found and
 * OS.isDev() holds. Knife4j extensions are attached when an OpenApiExtensionResolver can be
 * obtained.
 */
package com.lx.utils;

import com.github.xiaoymin.knife4j.spring.annotations.EnableKnife4j;
import com.github.xiaoymin.knife4j.spring.extension.OpenApiExtensionResolver;
import com.lx.entity.Var;
import com.lx.util.LX;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.ParameterBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.ModelRef;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Parameter;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2WebMvc;

/**
 * With matchIfMissing false, an absent knife4j.enable property means this whole configuration, and
 * so the Docket bean, is skipped.
 */
@Slf4j
@Configuration
@EnableSwagger2WebMvc
@EnableKnife4j
@ConditionalOnProperty(name = "knife4j.enable", havingValue = "true", matchIfMissing = false)
public class SwaggerConfig {

    @Bean
    public Docket buildDocket() {
        // An empty list is the default, so with no swagger.defaultHeaders setting no global
        // parameters are added.
        List<Parameter> pars = new ArrayList<Parameter>();
        if (LX.isNotEmpty(OS.getProperty("swagger.defaultHeaders"))) {
            // Each element converted by LX.toList becomes one optional string header shown on
            // every operation, read from its name, description and defaultValue entries.
            pars = LX.toList(Var.class, OS.getProperty("swagger.defaultHeaders")).stream().map(v ->
                    new ParameterBuilder()
                            .name(v.getStr("name"))
                            .description(v.getStr("description"))
                            .defaultValue(v.getStr("defaultValue"))
                            .modelRef(new ModelRef("string"))
                            .parameterType("header")
                            .required(false)
                            .build()).collect(Collectors.toList());
        }
        String basePackage = OS.getProperty("swagger.basePackage");
        if (LX.isEmpty(basePackage)) {
            // If several beans carry @SpringBootApplication, the one chosen depends on the map's
            // iteration order.
            Map<String, Object> beansWithAnnotation = OS.getApplicationContext().getBeansWithAnnotation(SpringBootApplication.class);
            if (LX.isNotEmpty(beansWithAnnotation)) {
                basePackage = beansWithAnnotation.values().iterator().next().getClass().getPackage().getName();
            }
        }
        log.info("swaggerBasePackage:" + basePackage);
        // The Docket is always built, but with no base package or outside dev it is disabled, so
        // no documentation is served.
        Docket docket = new Docket(DocumentationType.SWAGGER_2)
                .enable(LX.isNotEmpty(basePackage) && OS.isDev())
                .apiInfo(buildApiInfo())
                .select()
                .apis(RequestHandlerSelectors.basePackage(basePackage)) //根据包路径管理项目
                .paths(PathSelectors.any()) //此事固定写法，生成所有接口文档
                .build()
                .globalOperationParameters(pars);
        // The null check lets the Docket be returned without extensions when OS.getBean yields no
        // resolver.
        OpenApiExtensionResolver openApiExtensionResolver = OS.getBean(OpenApiExtensionResolver.class);
        if (openApiExtensionResolver != null) {
            docket.extensions(openApiExtensionResolver.buildExtensions(""));
        }
        return docket;
    }

    /**
     * The title follows the application name, while the description and version are fixed strings.
     */
    private ApiInfo buildApiInfo() {
        return new ApiInfoBuilder()
                .title(OS.getApplicationName())
                .description("接口")
                .version("1.0")
                .build();
    }
}

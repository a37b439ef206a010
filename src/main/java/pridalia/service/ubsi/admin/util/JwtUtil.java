/*
 * Signs and checks HMAC-SHA256 tokens with a key drawn when the class loads, so a token verifies
 * only in the process that made it.
 */
package pridalia.service.ubsi.admin.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;

public class JwtUtil {
	// 签名密钥：每个进程随机生成
	private static final byte[] SECRET = new byte[32];
	static {
		new SecureRandom().nextBytes(SECRET);
	}

	/**
	 * 生成令牌：claims的每一项作为声明，ttlMillis毫秒后过期
	 */
	public static String createJWT(long ttlMillis, Map claims) {
		// Expiry is the current clock plus ttlMillis, so 60000 gives a token good for one minute.
		return JWT.create()
				.withPayload(claims)
				.withExpiresAt(new Date(System.currentTimeMillis() + ttlMillis))
				.sign(Algorithm.HMAC256(SECRET));
	}

	/**
	 * 校验令牌的签名与有效期，返回其声明；不通过则抛出JWTVerificationException
	 */
	public static DecodedJWT verifyJWT(String token) {
		return JWT.require(Algorithm.HMAC256(SECRET)).build().verify(token);
	}
}

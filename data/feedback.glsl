// Feedback filter: a blurred copy of the previous frame is blended into the frame as drawn, by
// blur, so that moving things leave trails. blurScale is the blur's reach in pixels.
#ifdef GL_ES
precision mediump float;
#endif

#define PROCESSING_TEXTURE_SHADER

uniform sampler2D texture;
uniform sampler2D prevFrame;
uniform vec2 texOffset;
uniform float blur;
uniform float blurScale;

varying vec4 vertTexCoord;

void main() {
  vec2 uv = vertTexCoord.st;
  // prevFrame is a plain image, stored the other way up from the frame's own texture.
  vec2 p = vec2(uv.s, 1.0 - uv.t);
  vec2 d = texOffset * blurScale;
  vec4 prev = (texture2D(prevFrame, p + vec2(d.x, 0.0)) + texture2D(prevFrame, p - vec2(d.x, 0.0))
    + texture2D(prevFrame, p + vec2(0.0, d.y)) + texture2D(prevFrame, p - vec2(0.0, d.y))) / 4.0;
  gl_FragColor = mix(texture2D(texture, uv), prev, blur);
}

function v = pluck(s, name)
% Example function on the host stand-in's path.
v = s.(name);
end
